package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

/*
 * A StopConsumer operation can be used to stop the delivery of incoming 
 * messages for a consumer.
 */
public class StopConsumer extends SessionOperation {
    /**
     * The consumer id is written as a four-byte int after the superclass request fields.
     */
    private int consumerId;

    StopConsumer() {}

    public StopConsumer(int opid, int consumerId) {
	super(opid);
	this.consumerId = consumerId;
    }

    public int getType() {
	return 75;
    }

    public int getConsumerId() { return consumerId; }

    /**
     * readRequest must read the same fields in this same order.
     */
    protected void writeRequest(DataByteArrayOutputStream out) throws IOException {
	super.writeRequest(out);
	out.writeInt(consumerId);
    }

    protected void readRequest(DataByteArrayInputStream in) throws IOException {
	super.readRequest(in);
	consumerId = in.readInt();
    }
}
