/*
 * Request to create a temporary queue whose only payload is the queue name as a UTF string.
 * getAddress returns that same name, so code holding the base type can read it.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class CreateTemporaryQueue extends CreateTemporaryDestination {

    private String queueName;

    /**
     * Public no-arg constructor; the name can be supplied later through setQueueName or
     * readRequest.
     */
    public CreateTemporaryQueue() {
    }

    public CreateTemporaryQueue(String queueName) {
        this.queueName = queueName;
    }

    public int getType() {
        return 89;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    protected void writeRequest(DataByteArrayOutputStream out)
            throws IOException {
        out.writeUTF(queueName);
    }

    protected void readRequest(DataByteArrayInputStream in)
            throws IOException {
        queueName = in.readUTF();
    }

    public String getAddress() {
        return getQueueName();
    }
}
