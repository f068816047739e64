/*
 * Asks for the next message for one consumer, with a timeout, an optional Xid, the listenning flag
 * and checkSumAlg. The reply writes the canceled flag, then checkSumAlg again so readReply decodes
 * with the writer's value. Then comes a tag using DeliverMessage's NULL and MESSAGE values and,
 * for a message, its handle plus checksum and body via writeWireMessage. The receiving side fills
 * handle and message, which getMessage later decodes.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.transaction.xa.Xid;

public class ReceiveMessage extends MessageDeserializer {
  private int consumerId;
  private long timeout;
  private Xid xid;
  private boolean listenning;
  private MessageHandle handle;
  private boolean canceled;
  private String checkSumAlg;
  private String checkSum;

  /**
   * Used by JMSProtocolFactory for RECEIVE_MESSAGE; readRequest fills the fields.
   */
  ReceiveMessage() {
    // nop
  }

  /**
   * checkSumAlg is stored and sent with the request.
   */
  public ReceiveMessage(int sessionId, int consumerId, long timeout, Xid xid,
      boolean listenning, String checkSumAlg) {
    super(sessionId);
    this.consumerId = consumerId;
    this.timeout = timeout;
    this.xid = xid;
    this.listenning = listenning;
    this.checkSumAlg = checkSumAlg;
  }

  public boolean isListenning() {
    return listenning;
  }

  public int getType() {
    return RECEIVE_MESSAGE;
  }

  public int getConsumerId() {
    return consumerId;
  }

  public long getTimeout() {
    return timeout;
  }

  public Xid getXid() {
    return xid;
  }

  public MessageHandle getMessageHandle() {
    return handle;
  }

  public void setMessageHandle(MessageHandle handle) {
    this.handle = handle;
  }

  public boolean isCanceled() {
    return canceled;
  }

  public void setCanceled(boolean canceled) {
    this.canceled = canceled;
  }

  protected void writeRequest(DataByteArrayOutputStream ostream)
      throws IOException {
    super.writeRequest(ostream);
    ostream.writeInt(consumerId);
    ostream.writeLong(timeout);
    ostream.writeXid(xid);
    ostream.writeBoolean(listenning);
    ostream.writeUTF(checkSumAlg);
  }

  protected void readRequest(DataByteArrayInputStream istream)
      throws IOException {
    super.readRequest(istream);
    consumerId = istream.readInt();
    timeout = istream.readLong();
    xid = istream.readXid();
    listenning = istream.readBoolean();
    checkSumAlg = istream.readUTF();
  }

  protected void writeReply(DataByteArrayOutputStream ostream)
      throws IOException {
    // Before this runs, handle and message are set together: a null handle sends the NULL tag,
    // while a non-null one also writes the message content.
    super.writeReply(ostream);
    ostream.writeBoolean(canceled);
    ostream.writeUTF(checkSumAlg);
    if (handle == null) {
      ostream.writeByte(DeliverMessage.NULL);
    } else {
      ostream.writeByte(DeliverMessage.MESSAGE);
      handle.writeContent(ostream);
      checkSum = writeWireMessage(message, checkSumAlg, ostream);
    }
  }

  protected void readReply(DataByteArrayInputStream istream) throws IOException {
    super.readReply(istream);
    canceled = istream.readBoolean();
    checkSumAlg = istream.readUTF();
    // Only NULL is checked; any other tag, including DeliverMessage.EXCEPTION, is read as a handle
    // followed by a message.
    if (istream.readUnsignedByte() == DeliverMessage.NULL) {
      handle = null;
      message = null;
    } else {
      handle = new MessageHandle().readContent(istream);
      checkSum = istream.readUTF();
      // readWireMessage validates the checksum string just read when checkSumAlg is not empty.
      message = readWireMessage(checkSumAlg, checkSum, istream);
    }
  }
}
