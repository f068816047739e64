/*
 * Client side of a link: when scheduled in state 1 it either reuses an open NetConnection or dials
 * the remote host, performs the mux handshake under "linking?" plus the target linker name and
 * builds a new NetConnection, then hands it to the transfer queue manager. Socket settings are
 * gathered from the configuration into a property map for SocketBuilder. A positive idle timeout
 * switches to short-connection mode, in which a policy decides whether a connection may be made on
 * a pass. The setters write the configuration, mark the linker modified and send an
 * attribute-change notification, but only when the value actually changes.
 */
package com.fensalor.mq.net.linker;

import com.fensalor.logging.Level2;
import com.fensalor.mq.config.linker.LinkActivatorConfig;
import com.fensalor.mq.net.link.LinkValidateException;
import com.fensalor.mq.net.linker.impl.DefaultShortConnectionPolicyImpl;
import com.fensalor.mq.socket.SocketBuilder;
import com.fensalor.mq.socket.ex.SocketCreateException;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.net.MuxSocket;
import com.fensalor.server.Config;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * A LinkActivator is the client-side resource definition that allows the client
 * to make connections to servers. When these connections are established, they
 * are assigned to a {@link NetConnection} that controls communications flow to
 * and from a particular remote queue manager.
 */
public class LinkActivator extends Linker<LinkActivatorConfig> implements LinkActivatorMBean {
										// ////////////////////////////////////////////////////////////////////////
										// Attributes
										// ////////////////////////////////////////////////////////////////////////
	private ShortConnectionPolicy scPolicy;

	// ////////////////////////////////////////////////////////////////////////
	// Constructor
	// ////////////////////////////////////////////////////////////////////////
	public LinkActivator(LinkActivatorConfig config) {
		super(config);
	}

	public int getLocalPort() {
		return config.getLocalPort();
	}

	public int getRemotePort() {
		return config.getPort();
	}

	public int getLinkingTimeout() {
		return config.getLinkingTimeout();
	}

	public boolean getSSLEnabled() {
		return config.isSSLEnabled();
	}

	public String getTrustStore() {
		return config.getTrustStore();
	}

	public String getTrustStorePassword() {
		return config.getTrustStorePassword();
	}

	// --------------------------
	// setting the attribute
	// --------------------------

	public void setLocalPort(int port) {
		int localPort = config.getLocalPort();
		if (localPort != port) {
			config.setLocalPort(port);
			this.isModified = true;
			sendAttributeChangeNotification("LocalPort", localPort, port);
		}
	}

	public String getRemoteHost() {
		return config.getHost();
	}

	public void setRemoteHost(String newHost) {
		String host = config.getHost();
		// StringUtils.isModified decides whether the host changed, so the comparison of old and
		// new strings is left to that helper.
		if (StringUtils.isModified(host, newHost)) {
			config.setHost(newHost);
			this.isModified = true;
			sendAttributeChangeNotification("RemoteHost", host, newHost);
		}
	}

	public void setRemotePort(int newPort) {
		int port = config.getPort();
		if (port != newPort) {
			config.setPort(newPort);
			this.isModified = true;
			sendAttributeChangeNotification("RemotePort", port, newPort);
		}
	}

	public void setLinkingTimeout(int timeout) {
		// Values below 1000 are raised to 1000, e.g. 300 becomes 1000; the value serves as the
		// connect timeout and as the handshake read timeout, both in milliseconds.
		if (timeout < 1000)
			timeout = 1000;
		int linkingTimeout = config.getLinkingTimeout();
		if (linkingTimeout != timeout) {
			config.setLinkingTimeout(timeout);
			this.isModified = true;
			sendAttributeChangeNotification("LinkingTimeOut", linkingTimeout, timeout);
		}
	}

	public void setSSLEnabled(boolean enabled) {
		final boolean sslEnabled = config.isSSLEnabled();
		if (sslEnabled != enabled) {
			config.setSSLEnabled(enabled);
			this.isModified = true;
			sendAttributeChangeNotification("SSLEnabled", sslEnabled, enabled);
		}
	}

	public void setTrustStore(String newTrustStore) {
		String trustStore = config.getTrustStore();
		if (StringUtils.isModified(trustStore, newTrustStore)) {
			config.setTrustStore(newTrustStore);
			this.isModified = true;
			sendAttributeChangeNotification("TrustStore", trustStore, newTrustStore);
		}
	}

	public void setTrustStorePassword(String newPass) {
		String trustStorePassword = config.getTrustStorePassword();
		if (StringUtils.isModified(trustStorePassword, newPass)) {
			config.setTrustStorePassword(newPass);
			this.isModified = true;
			sendAttributeChangeNotification("TrustStorePassword", trustStorePassword, newPass);
		}
	}

	public void setReuseAddress(boolean reuse) {
		final boolean reuseAddress = config.isReuseAddress();
		if (reuseAddress != reuse) {
			this.config.setReuseAddress(reuse);
			this.isModified = true;
			sendAttributeChangeNotification("ReuseAddress", reuseAddress, reuse);
		}
	}

	public boolean getReuseAddress() {
		return this.config.isReuseAddress();
	}

	// --------------------------
	// Active methods
	// --------------------------
	protected synchronized void startService() throws Exception {
		super.startService();
		// The policy is created only after the base service starts; until then scPolicy is null,
		// and linkProcess dereferences it only when the idle timeout is positive.
		this.scPolicy = new DefaultShortConnectionPolicyImpl(this);
	}

	protected synchronized void stopService() throws Exception {
		close();
		super.stopService();
	}

	protected synchronized void scheduleLink() {
		if (log.isLoggable(Level2.DEBUG)) {
			log.debug("Begin to scheduleConnect. getStateString()=" + getStateString() + ", getState()="
					+ getState() + ", host=" + getRemoteHost() + ", port=" + getRemotePort());
		}
		linkProcess();
		// If the linker is no longer in state 1, any existing connection is closed.
		if (getState() != 1 && netConn != null) {
			netConn.close();
		}
	}

	/**
	 * 连接服务
	 */
	private void linkProcess() {
		if (getState() == 1) {
			long idleTimeout = getIdleTimeout();
			// A positive idle timeout lets the policy veto creating a connection on this pass;
			// with zero or a negative value the policy is not consulted.
			if (idleTimeout > 0 && !scPolicy.createShortConnectionable()) {
				return;
			}
			// Linking runs while holding the server's global lock, so it is serialized with any
			// other code holding the same lock.
			synchronized (server.getGlobalLock()) {
				link(idleTimeout > 0);
			}
		}
	}

	private void link(boolean idle) {
		Socket socket;
		// An existing open connection is reused: in short-connection mode it is handed over
		// directly, otherwise only when refleshState returns true.
		if (netConn != null && !netConn.isClosed()) {
			if (idle || refleshState()) {// 短连接模式或状态有效时传送消息
				transferQMgr.connect(netConn);
			}
		} else {
			socket = null;
			try {
				socket = createSocket();
			} catch (Exception e) {
				if (log.isLoggable(Level2.DEBUG))
					log.debug("Failed to link:" + socket, e);
				IOUtils.closeIO(socket);
				return;
			}
			// createSocket returns null, after logging, when the properties or the socket cannot
			// be built, so nothing more is done on this pass.
			if (socket == null)
				return;
			try {
				// The linking timeout bounds the handshake read; it is replaced by the configured
				// soTimeout before the connection is created, so ordinary traffic uses the normal
				// timeout.
				socket.setSoTimeout(getLinkingTimeout());
				// Sent as the mux key; a LinkAcceptor registers under "linking?" plus its own
				// name, so getTargetLinker must match the remote acceptor's name.
				MuxSocket.connect(socket, "linking?" + getTargetLinker());
				socket.setSoTimeout(getSoTimeout());// 真正的超时
				// Outgoing links always pass false for the NIO flag.
				createNetConnection(socket, false);
			} catch (LinkValidateException e) {
				log.error(String.format("Illegal linker to %s--%s:%s", getTargetRouter(), getTargetLinker(),
						socket), e);
				IOUtils.closeIO(socket);
			} catch (Throwable e) {
				log.warning(String.format("Failed to connection %s--%s:%s", getTargetRouter(), getTargetLinker(),
						socket), e);
				IOUtils.closeIO(socket);
			}
			transferQMgr.connect(netConn);
		}
	}

	private Socket createSocket() throws Exception {
		String remoteHost = null;
		Map properties = null;
		// A failure building properties, such as an unresolvable local host, is logged and turned
		// into a null result; SocketCreateException from the builder is handled the same way,
		// while any other exception propagates to link.
		try {
			properties = toSocketProperties();
		} catch (Exception e) {
			log.error("Error occurec when init local host.");
			return null;
		}
		try {
			remoteHost = getRemoteHost();
			return SocketBuilder.createSocket(remoteHost, getRemotePort(), properties, null, null);
		} catch (SocketCreateException e) {
			log.error("Error occured when create socket.", e);
			return null;
		}
	}

	public String getLocalHost() {
		return config.getLocalHost();
	}

	public void setLocalHost(String newLocalHost) {
		String localHost = config.getLocalHost();
		if (StringUtils.isModified(localHost, newLocalHost)) {
			config.setLocalHost(newLocalHost);
			this.isModified = true;
			sendAttributeChangeNotification("LocalHost", localHost, newLocalHost);
		}
	}

	public int getIdleTimeout() {
		return config.getIdleTimeout();
	}

	/**
	 * The old value is read as a long, so the notification carries a long old value and an int new
	 * value.
	 */
	public void setIdleTimeout(int idleTimeout) {
		long oldTimeout = config.getIdleTimeout();
		if (oldTimeout != idleTimeout) {
			config.setIdleTimeout(idleTimeout);
			this.isModified = true;
			sendAttributeChangeNotification("IdleTimeout", oldTimeout, idleTimeout);
		}
	}

	/**
	 * Only UnknownHostException from resolving the local host is caught here, and it is rethrown
	 * wrapped in SocketCreateException.
	 */
	private Map<Object, Object> toSocketProperties() throws SocketCreateException {
		try {
			Map prop = new HashMap();
			prop.put("connectTimeout", getLinkingTimeout());
			prop.put("keepAlive", isKeepAlive());
			String localHost = getLocalHost();
			// An empty local host is stored as null without a lookup; a non-empty name is resolved
			// here and may throw UnknownHostException.
			prop.put("localHost", (StringUtils.isEmpty(localHost) ? null : InetAddress
					.getByName(localHost)));
			prop.put("localPort", getLocalPort());
			prop.put("rcvBuffer", getRcvBufferSize());
			prop.put("reuseAddress", getReuseAddress());
			prop.put("sndBuffer", getSndBufferSize());
			prop.put("soLinger", getSoLinger());
			prop.put("soTimeout", getSoTimeout());
			prop.put("ssl", getSSLEnabled());
			prop.put("tcpNoDelay", isTcpNoDelay());
			// The trust store name is resolved through Config.getFile and stored as an absolute
			// path.
			prop.put("trustStore", Config.getFile(getTrustStore()).getAbsolutePath());
			prop.put("trustStorePassword", getTrustStorePassword());
			return prop;
		} catch (UnknownHostException e) {
			throw new SocketCreateException(e);
		}
	}
}
