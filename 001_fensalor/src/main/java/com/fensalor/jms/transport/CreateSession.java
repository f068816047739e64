/*
 * Request to open a session. It sends the transacted flag and the acknowledge mode, and the reply
 * brings back the session id, which the sending side stores via setSessionId or readReply.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class CreateSession extends JMSProtocolUnit {

    private boolean transacted;

    private int acknowledgeMode;

    private int sessionId;

    CreateSession() {
    }

    /**
     * sessionId stays 0 until a reply is read or setSessionId is called.
     */
    public CreateSession(boolean transacted, int acknowledgeMode) {
        this.transacted = transacted;
        this.acknowledgeMode = acknowledgeMode;
    }

    public int getType() {
        return 69;
    }

    public boolean getTransacted() {
        return transacted;
    }

    public int getAcknowledgeMode() {
        return acknowledgeMode;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    protected void writeRequest(DataByteArrayOutputStream out)
            throws IOException {
        out.writeBoolean(transacted);
        // The acknowledge mode is written as one byte and read back unsigned, so only 0 to 255
        // survive unchanged; 258, for example, would arrive as 2.
        out.writeByte(acknowledgeMode);
    }

    protected void readRequest(DataByteArrayInputStream in)
            throws IOException {
        transacted = in.readBoolean();
        acknowledgeMode = in.readUnsignedByte();
    }

    protected void writeReply(DataByteArrayOutputStream out)
            throws IOException {
        out.writeInt(sessionId);
    }

    protected void readReply(DataByteArrayInputStream in)
            throws IOException {
        sessionId = in.readInt();
    }
}
