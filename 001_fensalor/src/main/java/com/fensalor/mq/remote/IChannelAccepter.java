/*
 * Chooses the processor for an accepted channel from its protocol name and properties.
 */
package com.fensalor.mq.remote;

import java.io.IOException;
import java.util.Properties;

public interface IChannelAccepter {
    IChannelProcessor acceptChannel(ChannelConnection channel, String protocolName, Properties properties) throws IOException;
}
