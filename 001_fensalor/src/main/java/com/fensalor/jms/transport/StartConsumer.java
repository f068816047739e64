package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

/*
 * A StartConsumer operation can be used to start the delivery of incoming 
 * messages for a consumer.
 */
public class StartConsumer extends SessionOperation {
    /**
     * The consumer id is written as a four-byte int after the superclass request fields.
     */
    private int consumerId;

    StartConsumer() {}

    public StartConsumer(int opid, int consumerId) {
	super(opid);
	this.consumerId = consumerId;
    }

    public int getType() {
	return 74;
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
