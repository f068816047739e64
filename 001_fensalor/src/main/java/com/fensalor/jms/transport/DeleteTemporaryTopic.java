/*
 * Request to delete a temporary topic, with the same layout as the queue variant: one UTF string
 * id written and read back, under a different type code.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class DeleteTemporaryTopic extends JMSProtocolUnit {

    private String id;

    DeleteTemporaryTopic() {
    }

    public DeleteTemporaryTopic(String id) {
        this.id = id;
    }

    public int getType() {
        return 92;
    }

    /**
     * Returns the constructor's id or the one readRequest read.
     */
    public String getTemporaryTopicId() {
        return id;
    }

    protected void writeRequest(DataByteArrayOutputStream out)
            throws IOException {
        out.writeUTF(id);
    }

    protected void readRequest(DataByteArrayInputStream in)
            throws IOException {
        id = in.readUTF();
    }
}
