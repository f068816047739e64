/*
 * Session operation that asks for a queue browser with a message selector. The request carries the
 * destination address and the selector after the session fields, and the reply carries the browser
 * id.
 */
package com.fensalor.jms.transport;

import com.fensalor.jms.destination.DestinationImpl;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.jms.Queue;

public class CreateBrowser extends SessionOperation {

    private String destinationId;

    private String messageSelector;

    private int browserId;

    CreateBrowser() {
    }

    public CreateBrowser(int sessionId, Queue destination,
                         String messageSelector) {
        super(sessionId);
        // Only the queue's address string is sent, and the cast throws ClassCastException unless
        // the queue is a DestinationImpl.
        this.destinationId = ((DestinationImpl)destination).getAddress();
        this.messageSelector = messageSelector;
    }

    public int getType() {
        return 81;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public String getMessageSelector() {
        return messageSelector;
    }

    /**
     * Must be set before writeReply runs, because that method writes this field.
     */
    public void setBrowserId(int browserId) {
        this.browserId = browserId;
    }

    public int getBrowserId() {
        return browserId;
    }

    protected void writeRequest(DataByteArrayOutputStream out)
            throws IOException {
        super.writeRequest(out);
        out.writeUTF(destinationId);
        out.writeUTF(messageSelector);
    }

    protected void readRequest(DataByteArrayInputStream in)
            throws IOException {
        super.readRequest(in);
        destinationId = in.readUTF();
        messageSelector = in.readUTF();
    }

    protected void writeReply(DataByteArrayOutputStream out)
            throws IOException {
        // Superclass reply fields go first, matching readReply, which reads them before the
        // browser id.
        super.writeReply(out);
        out.writeInt(browserId);
    }

    protected void readReply(DataByteArrayInputStream in)
            throws IOException {
        super.readReply(in);
        browserId = in.readInt();
    }
}
