/*
 * Advertises a destination with a priority and a weight. AdvertiseOperation writes and reads the
 * destination part of the body, and this class appends two ints after it.
 */
package com.fensalor.mq.routing.protocol;

import com.fensalor.mq.queue.DestinationRef;
import com.fensalor.mq.transport.AdvertiseOperation;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class AdvertiseQueue extends AdvertiseOperation {

  /**
   * Create AdvertiseQueue.
   */
  public AdvertiseQueue(DestinationRef dest, int priority, int weight) {
    super(dest);
    this.priority = priority;
    this.weight = weight;
  }

  /**
   * Create AdvertiseQueue.
   */
  public AdvertiseQueue() {
    /* empty */
  }

  public int getPriority() {
    return priority;
  }

  public int getWeight() {
    return weight;
  }

  @Override
  public int getType() {
    return RoutingProtocolFactory.ADVERTISE_QUEUE;
  }

  @Override
  protected void writeRequest(DataByteArrayOutputStream ds)
      throws IOException {
    // The superclass part must go first because readRequest reads it first, so the layout is
    // destination, then priority, then weight.
    super.writeRequest(ds);
    ds.writeInt(priority);
    ds.writeInt(weight);
  }

  @Override
  protected void readRequest(DataByteArrayInputStream ds)
      throws IOException {
    super.readRequest(ds);
    priority = ds.readInt();
    weight = ds.readInt();
  }

  private int priority;

  private int weight;
}
