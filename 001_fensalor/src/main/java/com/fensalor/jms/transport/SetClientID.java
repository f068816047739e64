/*
 * Sends a client identifier as a single UTF string, and reads back a UTF string from the reply.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class SetClientID extends JMSProtocolUnit {
    private String clientId;

    public SetClientID() {}

    public SetClientID(String clientId) {
	this.clientId = clientId;
    }

    public int getType() {
	return 65;
    }

    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }

    protected void writeRequest(DataByteArrayOutputStream out) throws IOException {
	out.writeUTF(clientId);
    }

    protected void readRequest(DataByteArrayInputStream in) throws IOException {
	clientId = in.readUTF();
    }

    protected void writeReply(DataByteArrayOutputStream out) throws IOException {
	out.writeUTF(clientId);
    }

    /**
     * Overwrites the identifier that was sent with the one the peer returns, so after the reply is
     * read getClientId reports the reply's value.
     */
    protected void readReply(DataByteArrayInputStream in) throws IOException {
	clientId = in.readUTF();
    }
}
