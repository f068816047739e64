/*
 * Session operation that asks for a message consumer. The request sends the destination address,
 * the selector and a flags byte after the session fields, and the reply returns the consumer id.
 * CreateDurableConsumer extends this class and appends one more field.
 */
package com.fensalor.jms.transport;

import com.fensalor.jms.destination.DestinationImpl;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.jms.Destination;

public class CreateConsumer extends SessionOperation {

    /**
     * Flag bit in the request's flags byte; readRequest tests only this bit and ignores the rest.
     */
    public static final int NO_LOCAL = 0x01;

    private String messageSelector;

    private boolean noLocal;

    private String destinationId;

    private int consumerId;

    CreateConsumer() {
    }

    public CreateConsumer(int sessionId, Destination destination,
                          String messageSelector, boolean noLocal, boolean b) {
        super(sessionId);
        // As in CreateBrowser, the destination must be a DestinationImpl, because only its address
        // is sent.
        this.destinationId = ((DestinationImpl)destination).getAddress();
        this.messageSelector = messageSelector;
        this.noLocal = noLocal;
    }

    public int getType() {
        return 71;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public String getMessageSelector() {
        return messageSelector;
    }

    public boolean getNoLocal() {
        return noLocal;
    }

    public void setConsumerId(int consumerId) {
        this.consumerId = consumerId;
    }

    public int getConsumerId() {
        return consumerId;
    }

    protected void writeRequest(DataByteArrayOutputStream out)
            throws IOException {
        // noLocal travels as bit 0 of a byte: true gives flags 0x01 and false gives 0x00.
        int flags = 0;
        if (noLocal)
            flags |= NO_LOCAL;
        super.writeRequest(out);
        out.writeUTF(destinationId);
        out.writeUTF(messageSelector);
        out.writeByte(flags);
    }

    protected void readRequest(DataByteArrayInputStream in)
            throws IOException {
        super.readRequest(in);
        destinationId = in.readUTF();
        messageSelector = in.readUTF();
        // Any byte with bit 0 set reads as noLocal; for example, 0x03 gives true.
        noLocal = (in.readUnsignedByte() & NO_LOCAL) != 0;
    }

    /**
     * The reply writes only the consumer id and does not call super.writeReply, so readReply
     * likewise reads just the int.
     */
    protected void writeReply(DataByteArrayOutputStream out)
            throws IOException {
        out.writeInt(consumerId);
    }

    protected void readReply(DataByteArrayInputStream in)
            throws IOException {
        consumerId = in.readInt();
    }
}
