package com.fensalor.jms.message;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

/** 
 * A Message impl whose body is kept as raw bytes.
 */
public class RawMessage extends MessageImpl {
    private static final long serialVersionUID = 7319330809650776783L;
    /**
     * Starts as an empty array so a message that was never set can still be marshalled.
     */
    private byte[] rawData = new byte[0];

    /** Constructor of RawMessage. */
    public RawMessage() {
    }

    public RawMessage(WireMessage message) {
        super(message);
    }

    /** {@inheritDoc} */
    @Override
    public int getType() {
        return 1;
    }

    /**
     * Set the entire raw data.
     * @param data the whole bytes of data
     */
    public void setRawData(byte[] data) {
        // The array is stored by reference, so later changes by the caller alter the message.
        this.rawData = data;
    }

    /**
     * Get the entire raw data.
     * @return rawData the whole bytes of raw data
     */
    public byte[] getRawData() {
        return this.rawData;
    }

    /** {@inheritDoc} */
    @Override
    protected void writeBody(DataByteArrayOutputStream os) throws IOException {
        os.writeByteArray32(rawData);
    }

    /** {@inheritDoc} */
    @Override
    protected void readBody(DataByteArrayInputStream is) throws IOException {
        this.rawData = is.readByteArray32();
        // Mode 1 is the mode that StreamMessageImpl.reset uses for reading.
        setBodyMode(1);
    }
}
