/*
 * Deprecated session request naming a consumer and an Xid; after SessionOperation's sessionId it
 * writes consumerId then the Xid, and readRequest reads them in that order.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.transaction.xa.Xid;

@Deprecated
public class ListenMessage extends SessionOperation {
  private int consumerId;
  private Xid xid;

  /**
   * Used by JMSProtocolFactory for LISTEN_MESSAGE; fields stay at their defaults until readRequest
   * runs.
   */
  ListenMessage() {
    // nop
  }
  
  public ListenMessage(int sessionId, int consumerId, Xid xid) {
    super(sessionId);
    this.consumerId = consumerId;
    this.xid = xid;
  }
  
  public int getType() {
    return LISTEN_MESSAGE;
  }

  public int getConsumerId() {
    return consumerId;
  }
  
  public Xid getXid() {
    return xid;
  }

  protected void writeRequest(DataByteArrayOutputStream ostream) throws IOException {
    super.writeRequest(ostream);
    ostream.writeInt(consumerId);
    ostream.writeXid(xid);
  }

  protected void readRequest(DataByteArrayInputStream istream) throws IOException {
    super.readRequest(istream);
    consumerId = istream.readInt();
    xid = istream.readXid();
  }
}
