/*
 * Request to close a session, carrying only the session id as an int. Unlike the consumer and
 * browser closes, it extends JMSProtocolUnit directly, so no SessionOperation fields come before
 * the id.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class CloseSession extends JMSProtocolUnit {

    private int sessionId;

    CloseSession() {
    }

    public CloseSession(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getType() {
        return 70;
    }

    public int getSessionId() {
        return sessionId;
    }

    protected void writeRequest(DataByteArrayOutputStream out)
            throws IOException {
        out.writeInt(sessionId);
    }

    protected void readRequest(DataByteArrayInputStream in)
            throws IOException {
        sessionId = in.readInt();
    }
}
