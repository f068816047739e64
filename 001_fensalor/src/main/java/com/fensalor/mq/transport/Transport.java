/*
 * Base for a connection that sends protocol units, delegating abort and closed-state checks to its
 * TransportProcessor.
 */
package com.fensalor.mq.transport;

import java.io.IOException;

public abstract class Transport {
    public static final int MAGIC = 6543;
    public static final int MAGIC_LEN = 2;
    public static final int LENGTH_LEN = 4;
    public static final int TYPE_LEN = 1;
    public static final int CHECK_LEN = 1;
    /**
     * HEAD_LENGTH sums to 8 bytes, and computeCheckSum covers the first 7, so the check byte is
     * expected last.
     */
    public static final int HEAD_LENGTH = MAGIC_LEN + LENGTH_LEN + TYPE_LEN
            + CHECK_LEN;

    protected TransportProcessor processor;

    protected Transport(TransportProcessor processor) {
        this.processor = processor;
    }

    public abstract boolean isNonBlocking();

    public abstract void close() throws IOException;
    
    public void abort(Throwable exp) {
        processor.abort(exp);
    }
    
    public void abortNoWait(Throwable exp) {
        processor.abortNoWait(exp);
    }
    
    public boolean isClosed() {
        return processor.isClosed();
    }
    
    public abstract int send(ProtocolUnit unit)
            throws IOException;

    /**
     * XORs the first seven header bytes; for bytes 0x01, 0x02, 0x03 followed by zeros, the result
     * is 0x00.
     */
    protected static final int computeCheckSum(final byte[] head) {
        int checksum = 0;
        for (int i = 0; i < HEAD_LENGTH - CHECK_LEN; i++) {
            checksum ^= (head[i] & 0xFF);
        }
        return checksum;
    }
}
