/*
 * Keeps a map of net connections keyed by their name in a ConcurrentHashMap. The link protocol
 * factory is registered with ProtocolUnit once, when the class loads.
 */
package com.fensalor.mq.net.conn;

import com.fensalor.mq.net.protocol.LinkProtocolFactory;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.transport.ProtocolUnit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetConnectionManager {

	private final Map<String, NetConnection> conns;

	private final MQServer server;

	static {
		// 注册Socket linker协议
		ProtocolUnit.registerProtocol(new LinkProtocolFactory());
	}

	public NetConnectionManager(MQServer server) {
		conns = new ConcurrentHashMap<String, NetConnection>();
		this.server = server;
	}

	public void registerNetConnection(NetConnection conn) {
		// The key is the connection's getName, which is the linker's name, and a later connection
		// with the same name replaces the earlier one.
		conns.put(conn.getName(), conn);
	}

	public void unregisterNetConnection(NetConnection conn) {
		conns.remove(conn.getName());

	}

	/**
	 * Looks up by the key used at registration and returns null when nothing is registered under
	 * it.
	 */
	public NetConnection getNetConnection(String remoteRouter) {
		return conns.get(remoteRouter);
	}

}
