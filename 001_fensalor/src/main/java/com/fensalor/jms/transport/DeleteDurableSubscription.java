/*
 * Request to remove a durable subscription, sending the durable name and the destination as two
 * UTF strings in that order.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class DeleteDurableSubscription extends JMSProtocolUnit {

    private String durableName;

    private String destination;

    DeleteDurableSubscription() {
    }

    public DeleteDurableSubscription(String name) {
        // The name is split on "@": "sub@orders" gives durable name "sub" and destination
        // "orders", while "sub" alone gives a null destination. Three or more parts, such as
        // "a@b@c", also leave the destination null.
        String[] items = name.split("@");
        this.durableName = items[0];
        this.destination = (items.length == 2) ? items[1] : null;
    }

    public int getType() {
        return 93;
    }

    public String getDurableName() {
        return durableName;
    }

    public String getDestination() {
        return destination;
    }

    protected void writeRequest(DataByteArrayOutputStream out)
            throws IOException {
        out.writeUTF(durableName);
        out.writeUTF(destination);
    }

    protected void readRequest(DataByteArrayInputStream in)
            throws IOException {
        durableName = in.readUTF();
        destination = in.readUTF();
    }
}
