/*
 * Callback through which a received protocol unit is passed on for processing.
 */
package com.fensalor.mq.transport;

public interface RequestHandler {
    void processRequest(ProtocolUnit unit);
}
