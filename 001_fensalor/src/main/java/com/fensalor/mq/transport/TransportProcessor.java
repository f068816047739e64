/*
 * Operations a transport relies on: sending requests and replies, dispatching incoming requests,
 * delivering replies, encoding and decoding units on byte streams, aborting the connection and
 * starting helper threads.
 */
package com.fensalor.mq.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public interface TransportProcessor {
    void startThread(Runnable runable);

    int sendRequest(ProtocolUnit unit);

    int sendReply(ProtocolUnit unit);

    void dispatchRequest(ProtocolUnit unit);

    void addReply(ProtocolUnit unit);

    void writeProtocolUnit(DataByteArrayOutputStream out, ProtocolUnit unit)
            throws IOException;

    void readProtocolUnit(DataByteArrayInputStream in, ProtocolUnit unit)
            throws IOException;
    
    void abort(Throwable exp);
    
    void abortNoWait(Throwable exp);
    
    boolean isClosed();
    
    int sendReplyIfNeed(ProtocolUnit request);
}
