/*
 * Builds a NetConnection from a link's socket and copies the linker's idle timeout, bandwidth and
 * priority settings onto it.
 */
package com.fensalor.mq.net.conn;

import com.fensalor.mq.net.link.ILink;
import com.fensalor.mq.net.linker.LinkActivator;
import com.fensalor.mq.net.linker.LinkerMBean;
import com.fensalor.mq.remote.IChannelAccepter;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class NetConnectionProviderImpl implements NetConnectionProvider {

	@Override
	public NetConnection createNetConnection(boolean reConn, ILink link, LinkerMBean<?> linker, boolean sender,
			IChannelAccepter accepter) throws IOException {
		NetConnection conn;
		Socket sk = link.getSocket();
		SocketChannel ch = sk.getChannel();
		// The channel constructor is used only when reconnecting and the socket has a channel;
		// otherwise the socket is wrapped in a blocking connection.
		if (ch != null && reConn) {
			conn = new NetConnection(linker, ch, sender, accepter);
		} else {
			conn = new NetConnection(linker, link.getSocket(), sender, accepter);
		}

		if (linker instanceof LinkActivator) {
			LinkActivator activator = (LinkActivator) linker;
			// Only activator linkers set an idle timeout, scaled by 1000, so 30 becomes 30000.
			conn.setIdleTimeout(activator.getIdleTimeout() * 1000);
		}

		conn.setBlockBandWidth(linker.getBlockBandWidth());
		conn.setMinBlockBandWidth(linker.getMinBlockBandWidth());
		conn.setPriorityFactor(linker.getPriorityFactor());
		return conn;
	}
}
