/*
 * Confirmation unit about a forwarded message. The request holds a send timestamp and a
 * MessageHandle, and the reply holds only a numeric result that the responder sets with setResult.
 */
package com.fensalor.mq.routing.protocol;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

/**
 * 此协议用于Router之间
 */
public class ConfirmMessage extends ProtocolUnit {

  public ConfirmMessage() {
    super();
  }

  /**
   * Stamps the current wall-clock time and picks a handle. When the message has none, a new
   * MessageHandle is built from it with -1L; otherwise the result of the existing handle's copy()
   * is stored.
   */
  public ConfirmMessage(WireMessage message) {
    timestamp = System.currentTimeMillis();
    MessageHandle handle = message.getMessageHandle();
    if (handle == null) {
      handle = new MessageHandle(message, -1L);
    } else {
      handle = handle.copy();
    }
    this.handle = handle;
  }

  @Override
  public int getType() {
    return RoutingProtocolFactory.FORWARD_CONFIRM_MESSAGE;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public MessageHandle getHandle() {
    return this.handle;
  }

  public int getResult() {
    return result;
  }

  public void setResult(int result) {
    this.result = result;
  }

  @Override
  protected void writeRequest(DataByteArrayOutputStream ds)
      throws IOException {
    ds.writeLong(timestamp);
    // result is not part of the request; it travels only in the reply.
    handle.writeContent(ds);
  }

  @Override
  protected void readRequest(DataByteArrayInputStream ds) throws IOException {
    timestamp = ds.readLong();
    handle = new MessageHandle().readContent(ds);
  }

  @Override
  protected void writeReply(DataByteArrayOutputStream ds) throws IOException {
    ds.writeShort(result);
  }

  @Override
  protected void readReply(DataByteArrayInputStream ds) throws IOException {
    // Read as unsigned, so the result comes back between 0 and 65535, whereas ForwardMessage reads
    // its result with the signed readShort.
    this.result = ds.readUnsignedShort();
  }

  private long timestamp;

  private int result;

  private MessageHandle handle;
}
