/*
 * Requests a batch of messages for one consumer: after SessionOperation's sessionId it writes
 * consumerId, the Xid and the batch count, and readRequest reads them back in the same order. The
 * reply methods only delegate to the superclass and add no fields.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.transaction.xa.Xid;

public class FetchMessageBatching extends SessionOperation {
  private int consumerId;
  private Xid xid;
  private int batch;
  public int getType() {
    return FETCH_MESSAGE_BATCHING;
  }
  
  /**
   * Package-private no-argument constructor used by JMSProtocolFactory for FETCH_MESSAGE_BATCHING;
   * the fields are then read from the stream.
   */
  FetchMessageBatching() {
    // nop
  }

  public FetchMessageBatching(int sessionId, int consumerId, Xid xid, int batch) {
    super(sessionId);
    this.consumerId = consumerId;
    this.xid = xid;
    this.batch = batch;
  }
  
  public int getConsumerId() {
    return consumerId;
  }

  public Xid getXid() {
    return xid;
  }
  
  public int getBatch() {
    return batch;
  }

  protected void writeRequest(DataByteArrayOutputStream ostream) throws IOException {
    // super.writeRequest must come first so sessionId leads the payload, matching the order in
    // readRequest.
    super.writeRequest(ostream);
    ostream.writeInt(consumerId);
    ostream.writeXid(xid);
    ostream.writeInt(batch);
  }

  protected void readRequest(DataByteArrayInputStream istream) throws IOException {
    super.readRequest(istream);
    consumerId = istream.readInt();
    xid = istream.readXid();
    batch = istream.readInt();
  }
  
  protected void writeReply(DataByteArrayOutputStream ostream) throws IOException {
    super.writeReply(ostream);
  }
  
  protected void readReply(DataByteArrayInputStream istream) throws IOException {
    super.readReply(istream);
  }
}
