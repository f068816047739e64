/*
 * Acknowledges one message in a session, identified by its MessageHandle, which follows sessionId
 * in the request.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class SessionAcknowledge extends SessionOperation {
  private MessageHandle handle;

  SessionAcknowledge() {
    // nop
  }
  
  public SessionAcknowledge(int sessionId, MessageHandle handle) {
    super(sessionId);
    this.handle = handle;
  }
  
  public int getType() {
    return SESSION_ACKNOWLEDGE;
  }

  public MessageHandle getMessageHandle() {
    return handle;
  }

  protected void writeRequest(DataByteArrayOutputStream ostream) throws IOException {
    super.writeRequest(ostream);
    // No null tag is written, so handle must be set before writeRequest; readRequest always builds
    // a new MessageHandle from the stream.
    handle.writeContent(ostream);
  }

  protected void readRequest(DataByteArrayInputStream istream) throws IOException {
    super.readRequest(istream);
    handle = new MessageHandle().readContent(istream);
  }
}
