/*
 * Server side of a link: it registers itself with the multiplexer under the key "linking?" plus
 * its own name, and each incoming socket routed to it becomes a NetConnection that is handed to
 * the transfer queue manager. The scheduled pass re-offers an open connection for transfer and
 * closes it once the linker leaves state 1. The idle timeout is held in a field here rather than
 * in the configuration, and changing it sends no notification.
 */
package com.fensalor.mq.net.linker;

import com.fensalor.mq.config.linker.LinkAcceptorConfig;
import com.fensalor.mq.net.link.LinkValidateException;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.net.MuxProtocolHandler;

import java.io.IOException;
import java.net.Socket;

/**
 * A LinkAcceptor is the server-side resource definition that allows the server to
 * receive connections. When these connections are established, they are
 * assigned to a {@link NetConnection} that controls communications flow to and
 * from a particular remote queue manager.
 */
public class LinkAcceptor extends Linker<LinkAcceptorConfig> implements LinkAcceptorMBean, MuxProtocolHandler {
										// ////////////////////////////////////////////////////////////////////////
										// Attributes
										// ////////////////////////////////////////////////////////////////////////
	private int idleTimeout;

	// ////////////////////////////////////////////////////////////////////////
	// Constructor
	// ////////////////////////////////////////////////////////////////////////
	public LinkAcceptor(final LinkAcceptorConfig config) {
		super(config);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Active Methods
	// ////////////////////////////////////////////////////////////////////////
	protected void startService() throws Exception {
		// Registered before the base service starts; a LinkActivator dials with "linking?" plus
		// its target linker name, which matches this key when that name equals this acceptor's
		// name.
		muxer.registerProtocolHandler("linking?" + getName(), this);
		super.startService();
	}

	protected synchronized void stopService() throws Exception {
		// Teardown runs in reverse order: current link closed, handler unregistered, then the base
		// service stopped.
		close();
		muxer.unregisterProtocolHandler("linking?" + getName());
		super.stopService();
	}

	protected synchronized void scheduleLink() {
		if (getState() == 1 && isOpened()) {
			// With a positive idle timeout the connection is handed over without calling
			// refleshState, because || stops at the first true operand; otherwise it is handed
			// over only when refleshState returns true.
			if (idleTimeout > 0 || refleshState()) {
				transferQMgr.connect(netConn);
			}
		}
		// Independent of the branch above: whenever the state is not 1, an existing connection is
		// closed.
		if (getState() != 1 && netConn != null) {
			netConn.close();
		}
	}

	public synchronized void handleConnection(String uri, Socket socket) throws IOException {
		assert state == 1;
		try {
			// A failure applying socket options is only logged; the connection is still accepted.
			initSocket(socket);
		} catch (Exception e) {
			log.warning("Error occured when init socket argument.", e);
		}

		try {
			refleshState();
			createNetConnection(socket, isNIO());
		} catch (LinkValidateException e) {
			// The log names the NetConnection if one exists, otherwise the raw socket.
			log.warning("The illegal connection from " + (netConn == null ? socket : netConn), e);
			IOUtils.closeIO(socket);
		} catch (Throwable e) {
			log.warning("Error occured when accept connection from " + (netConn == null ? socket : netConn), e);
			IOUtils.closeIO(socket);
		}
		transferQMgr.connect(netConn);
	}

	public int getIdleTimeout() {
		return this.idleTimeout;
	}

	public void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	public boolean isNIO() {
		return config.isNIO();
	}

	// MBEAN属性的包装方法
	public void setNIO(boolean newNio) {
		boolean nio = config.isNIO();
		if (nio != newNio) {
			config.setNIO(newNio);
			this.isModified = true;
			sendAttributeChangeNotification("NIO", nio, newNio);
		}
	}
}
