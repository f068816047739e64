/*
 * A protocol handler that can also be started, which may fail, and stopped.
 */
package com.fensalor.mq.server;

import com.fensalor.net.MuxProtocolHandler;

public interface MessageBroker extends MuxProtocolHandler{
    public void start() throws Exception;
    public void stop();
}
