/*
 * Session operation that closes one consumer. After the SessionOperation fields it writes the
 * consumer id as an int, and readRequest reads them back in that same order.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class CloseConsumer extends SessionOperation {

    private int consumerId;

    /**
     * Leaves the session and consumer ids at zero until readRequest fills them.
     */
    CloseConsumer() {
    }

    public CloseConsumer(int sessionId, int consumerId) {
        super(sessionId);
        this.consumerId = consumerId;
    }

    public int getType() {
        return 73;
    }

    public int getConsumerId() {
    	return consumerId;
    }

    protected void writeRequest(DataByteArrayOutputStream out)
            throws IOException {
        super.writeRequest(out);
        out.writeInt(consumerId);
    }

    protected void readRequest(DataByteArrayInputStream in)
            throws IOException {
        super.readRequest(in);
        consumerId = in.readInt();
    }
}
