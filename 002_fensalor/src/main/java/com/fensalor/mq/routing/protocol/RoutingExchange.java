/*
 * Batches route entries into one unit. Callers add RouteInfoImpl entries, and request and reply
 * alike encode the whole list as an int count followed by each entry's content.
 */
package com.fensalor.mq.routing.protocol;

import com.fensalor.mq.routing.RouteInfoImpl;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RoutingExchange extends ProtocolUnit {

  public void add(RouteInfoImpl info) {
    infos.add(info);
  }

  public void add(Collection<RouteInfoImpl> infos) {
    this.infos.addAll(infos);
  }

  public void clear() {
    infos.clear();
  }

  /**
   * Returns a new list, so callers can change it without touching infos, though the entries
   * themselves are shared.
   */
  public List<RouteInfoImpl> get() {
    return new ArrayList<RouteInfoImpl>(infos);
  }

  @Override
  public int getType() {
    return RoutingProtocolFactory.ROUTING_EXCHANGE;
  }

  @Override
  protected void writeRequest(DataByteArrayOutputStream out)
      throws IOException {
    super.writeRequest(out);
    // For three entries this writes the int 3 and then three route contents; readRequest reads the
    // count and loops that many times.
    out.writeInt(infos.size());
    for (RouteInfoImpl i : infos) {
      i.writeContent(out);
    }
  }

  @Override
  protected void readRequest(DataByteArrayInputStream in)
      throws IOException {
    super.readRequest(in);
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      // Entries are appended without clearing first, so reading into an instance that already
      // holds routes keeps the old ones ahead of the new.
      infos.add(new RouteInfoImpl().readContent(in));
    }
  }

  @Override
  protected void writeReply(DataByteArrayOutputStream out)
      throws IOException {
    super.writeReply(out);
    // The reply sends whatever infos holds at that moment, so a responder answering with other
    // routes must call clear before adding them.
    out.writeInt(infos.size());
    for (RouteInfoImpl i : infos) {
      i.writeContent(out);
    }
  }

  @Override
  protected void readReply(DataByteArrayInputStream in)
      throws IOException {
    super.readReply(in);
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      infos.add(new RouteInfoImpl().readContent(in));
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(64);
    for (RouteInfoImpl info : infos) {
      // Each entry is followed by two spaces, the last one included.
      builder.append(info.toString()).append("  ");
    }
    return builder.toString();
  }

  private final List<RouteInfoImpl> infos = new ArrayList<RouteInfoImpl>();
}
