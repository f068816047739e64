/*
 * Request to delete a temporary queue, carrying only its id as a UTF string. The package-private
 * no-arg constructor leaves the id null until readRequest sets it.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class DeleteTemporaryQueue extends JMSProtocolUnit {

    private String id;

    DeleteTemporaryQueue() {
    }

    public DeleteTemporaryQueue(String id) {
        this.id = id;
    }

    public int getType() {
        return 90;
    }

    /**
     * Returns the id given to the constructor or read from the stream.
     */
    public String getTemporaryQueueId() {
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
