/*
 * Factory contract for building a NetConnection over an established link, for a given linker, a
 * reconnect flag, a sender flag and a channel accepter.
 */
package com.fensalor.mq.net.conn;

import com.fensalor.mq.net.link.ILink;
import com.fensalor.mq.net.linker.LinkerMBean;
import com.fensalor.mq.remote.IChannelAccepter;

import java.io.IOException;

public interface NetConnectionProvider {
	NetConnection createNetConnection(boolean reConn, ILink link, LinkerMBean<?> linker, boolean sender,
			IChannelAccepter accepter) throws IOException;
}
