/*
 * Registers itself with the shared Muxer under the "amqrpc" protocol while the service runs, and
 * handles each socket the Muxer hands over. Every such socket must first carry one command, and
 * only the authentication type is accepted. That command is sent back with any handling error
 * attached, and the socket is closed when an error is set. Only after a successful logon is the
 * socket wrapped in a ChannelConnection that dispatches through the JMXRPCServer accepter built in
 * the constructor.
 */
package com.fensalor.mq.jmx.rpc;

import com.fensalor.mq.manager.MQService;
import com.fensalor.mq.remote.ChannelAccepters;
import com.fensalor.mq.remote.ChannelConnection;
import com.fensalor.mq.remote.jmx.amqrpc.JMXRPCServer;
import com.fensalor.mq.socket.SocketConnection;
import com.fensalor.mq.socket.command.Command;
import com.fensalor.mq.socket.command.impl.SimpleAuthenticate;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.net.MuxProtocolHandler;
import com.fensalor.net.Muxer;
import com.fensalor.security.Security;

import java.io.IOException;
import java.net.Socket;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Used to resolve received RPC calls.
 * 
 * 
 */
public class JMXRPCService extends MQService implements MuxProtocolHandler,
		JMXRPCServiceMBean {
	public final static String PROTOCOL = "amqrpc";
	private final ChannelAccepters accepters;

	public JMXRPCService() {
		super("JMXRPCService");
		accepters = new ChannelAccepters();
		// This single accepter set is shared by every connection that this service upgrades.
		accepters.addAccepter(new JMXRPCServer(null));
	}

	@Override
	protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
		// Ignores the proposed name and registers under OBJECT_NAME.
		return OBJECT_NAME;
	}

	@Override
	public void startService() throws Exception {
		Muxer.getMuxer().registerProtocolHandler(PROTOCOL, this);
	}

	@Override
	public void stopService() throws Exception {
		Muxer.getMuxer().unregisterProtocolHandler(PROTOCOL);
	}

	@Override
	public void handleConnection(final String protocol, final Socket socket)
			throws IOException {
		assert PROTOCOL.equals(protocol);
		Command cmd = null;
		SocketConnection con = new SocketConnection(socket);
		try {
			cmd = con.receive();
		} catch (Exception e) {
			log.error("Error occured when receive command form " + socket, e);
			IOUtils.closeIO(socket);
			return;
		}
		try {
			handleCommand(cmd, socket);
		} catch (Exception e) {
			// The failure is recorded on the command instead of being thrown, so the client still
			// receives the command back carrying the error before the socket is closed.
			cmd.setError(e);
		}
		try {
			con.send(cmd);
		} catch (Exception e) {
			log.error("Error occured when send command to " + socket, e);
			IOUtils.closeIO(socket);
			return;
		}
		if (cmd.getError() != null) {
			IOUtils.closeIO(socket);
			return;
		}
		ChannelConnection conn = null;
		try {
			conn = new ChannelConnection(socket, true, accepters);
			conn.waitForConnected();
		} catch (Exception e) {
			// conn is still null here if the ChannelConnection constructor itself threw.
			IOUtils.closeIO(conn, socket);
			log.warning("Error occured when create connection.", e);
		}
	}

	private void handleCommand(final Command cmd, final Socket socket)
			throws Exception {
		// Only the authentication case is handled; any other type throws, and handleConnection
		// records that error on the command.
		switch (cmd.commandType()) {
		// authentication request
		case 17:
			try {
				doAuthenticate((SimpleAuthenticate) cmd);
			} catch (Exception e) {
				log.warning("Failed to authenticate the apply form " + socket, e);
				throw e;
			}
			break;
		default:
			throw new Exception("Unsupported command type form " + socket + "  :" + cmd.commandType());
		}
	}

	private void doAuthenticate(final SimpleAuthenticate info) throws Exception {
		// A failure from logonUser propagates through handleCommand, so the command returns to the
		// client carrying the error.
		Security.getSecurityController().logonUser(info.getUser(),
				info.getPassword());
	}

	@Override
	public String getProtocol() {
		return PROTOCOL;
	}

}
