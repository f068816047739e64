/*
 * Request to create a temporary topic that sends only the topic name as a UTF string. getAddress
 * returns that name for code holding the CreateTemporaryDestination type.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class CreateTemporaryTopic extends CreateTemporaryDestination {

    private String topicName;

    /**
     * The name can be left unset here and supplied later through setTopicName or readRequest.
     */
    public CreateTemporaryTopic() {
    }

    public CreateTemporaryTopic(String topicName) {
        this.topicName = topicName;
    }

    public int getType() {
        return 91;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    protected void writeRequest(DataByteArrayOutputStream out)
            throws IOException {
        out.writeUTF(topicName);
    }

    protected void readRequest(DataByteArrayInputStream in)
            throws IOException {
        topicName = in.readUTF();
    }

    public String getAddress() {
        return getTopicName();
    }
}
