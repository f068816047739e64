/*
 * Consumer request for a durable topic subscription. It reuses every CreateConsumer field and
 * appends the durable name last, so readRequest must call super before reading the name. Replies
 * are handled unchanged by CreateConsumer.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.jms.Topic;

public class CreateDurableConsumer extends CreateConsumer {

    private String durableName;

    CreateDurableConsumer() {
    }

    public CreateDurableConsumer(int sessionId, Topic topic,
                                 String durableName, String messageSelector,
                                 boolean noLocal, boolean b) {
        super(sessionId, topic, messageSelector, noLocal, b);
        this.durableName = durableName;
    }

    public int getType() {
        // Overrides the parent's type code, so a durable request can be told apart from a plain
        // consumer request.
        return 72;
    }

    public String getDurableName() {
        return durableName;
    }

    protected void writeRequest(DataByteArrayOutputStream out)
            throws IOException {
        super.writeRequest(out);
        out.writeUTF(durableName);
    }

    protected void readRequest(DataByteArrayInputStream in)
            throws IOException {
        super.readRequest(in);
        durableName = in.readUTF();
    }
}
