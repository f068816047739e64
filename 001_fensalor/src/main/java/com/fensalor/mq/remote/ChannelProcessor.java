/*
 * Base IChannelProcessor for channel protocols. It stores the protocol name given at construction
 * and the channel passed to initialize, logs connects at debug level and errors at I/O level, and
 * ignores close. processCommand and processRequest throw UnsupportedOperationException, so a
 * subclass must override whichever of them its protocol receives.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.env.Logger;

import java.io.IOException;

public abstract class ChannelProcessor implements IChannelProcessor {
    private static final Logger logger=Env.env.getLogger(ChannelProcessor.class);
    protected String protoName;
    protected RemoteChannel channel; 
    
    public ChannelProcessor(String protoName) {
        super();
        this.protoName = protoName;
    }
    public String getProtocolName() {
        return protoName;
    }

    public void onChannelClosed(RemoteChannel channel) {
    }
    
    public void initialize(RemoteChannel channel) {
        this.channel=channel;
    }

    public void onChannelConnected(RemoteChannel channel) {
        if(logger.isDebugEnabled()) {
            logger.debug("channel connected, "+channel);
        }
    }

    public void onChannelError(RemoteChannel channel, Throwable error) {
        logger.ioErr("channel error "+channel,error);
    }

    public void processCommand(RemoteChannel channel, Command cmd) throws IOException {
        throw new UnsupportedOperationException("processCommand");
    }

    public boolean processRequest(RemoteChannel channel, Command request,CommandBuilder response) throws IOException {
        throw new UnsupportedOperationException("processRequest");
    }
}
