/*
 * Commits a session's work for an Xid; the request writes the Xid and the onePhase flag after
 * sessionId, and readRequest reads them in the same order.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.transaction.xa.Xid;

public class SessionCommit extends SessionOperation {
  private Xid xid;
  private boolean onePhase;

  /**
   * Used by JMSProtocolFactory for SESSION_COMMIT before readRequest fills xid and onePhase.
   */
  SessionCommit() {
    // nop
  }
  
  public SessionCommit(int sessionId, Xid xid, boolean onePhase) {
    super(sessionId);
    this.xid = xid;
    this.onePhase = onePhase;
  }
  
  public int getType() {
    return SESSION_COMMIT;
  }

  public Xid getXid() {
    return xid;
  }
  
  public boolean getOnePhase() {
    return onePhase;
  }

  protected void writeRequest(DataByteArrayOutputStream ostream) throws IOException {
    super.writeRequest(ostream);
    ostream.writeXid(xid);
    ostream.writeBoolean(onePhase);
  }

  protected void readRequest(DataByteArrayInputStream istream) throws IOException {
    super.readRequest(istream);
    xid = istream.readXid();
    onePhase = istream.readBoolean();
  }
}
