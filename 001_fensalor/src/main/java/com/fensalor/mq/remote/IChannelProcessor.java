/*
 * Callbacks a channel makes into its protocol handler over its life: initialization, connect,
 * close and error events, one-way commands, and requests answered through a CommandBuilder.
 */
package com.fensalor.mq.remote;

import java.io.IOException;

public interface IChannelProcessor {
    String getProtocolName();

    void initialize(RemoteChannel channel);

    void onChannelConnected(RemoteChannel channel);

    void onChannelClosed(RemoteChannel channel);

    void onChannelError(RemoteChannel channel, Throwable cause);

    void processCommand(RemoteChannel channel, Command command) throws IOException;

    //返回值指示是否已经处理完成
    boolean processRequest(RemoteChannel channel, Command in, CommandBuilder builder) throws IOException;
}
