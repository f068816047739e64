/*
 * Base for units scoped to a session: writeRequest writes sessionId as the first int and
 * readRequest reads it back, so subclasses call super first and append their own fields after it.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public abstract class SessionOperation extends JMSProtocolUnit {
  private int sessionId;

  protected SessionOperation() {
    // nop
  }

  protected SessionOperation(int sessionId) {
    this.sessionId = sessionId;
  }

  public int getSessionId() {
    return sessionId;
  }

  protected void writeRequest(DataByteArrayOutputStream ostream)
      throws IOException {
    ostream.writeInt(sessionId);
  }

  protected void readRequest(DataByteArrayInputStream istream)
      throws IOException {
    sessionId = istream.readInt();
  }
}
