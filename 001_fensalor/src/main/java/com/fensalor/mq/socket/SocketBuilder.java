/*
 * Builds and connects a client socket, plain or TLS, from options in a key-value map. createSocket
 * works in two phases: it creates, binds and configures the socket, then connects and optionally
 * runs a handshaker. A failure in the first phase becomes SocketCreateException and a failure in
 * the second becomes SocketConnectException, and the socket is closed in both cases.
 * createSocketFactory supplies the TLS factory when a trust store is given, and initSocket applies
 * the socket options.
 */
package com.fensalor.mq.socket;

import com.fensalor.mq.socket.ex.SocketConnectException;
import com.fensalor.mq.socket.ex.SocketCreateException;
import com.fensalor.mq.socket.handshaker.Handshaker;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.mq.util.KeyValuesUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;

public class SocketBuilder {

	/**
	 * The constants below are the map keys read through KeyValuesUtils.
	 */
	public static final String SSL = "ssl";

	public static final String TRUST_STORE = "trustStore";
	public static final String TRUST_STORE_PASSWORD = "trustStorePassword";

	public static final String LOCAL_HOST = "localHost";
	public static final String LOCAL_PORT = "localPort";

	public static final String CONNECT_TIMEOUT = "connectTimeout";
	public static final String REUSE_ADDRESS = "reuseAddress";
	public static final String SO_TIMEOUT = "soTimeout";
	public static final String KEEP_ALIVE = "keepAlive";
	public static final String TCP_NODELAY = "tcpNoDelay";
	public static final String SND_BUFFER = "sndBuffer";
	public static final String RCV_BUFFER = "rcvBuffer";
	public static final String SO_LINGER = "soLinger";

	/**
	 * Holds only static methods and cannot be instantiated.
	 */
	private SocketBuilder() {
	}

	public static Socket createSocket(String host, int port, Map<Object, Object> map, Subject subject,
			Handshaker handshaker) throws SocketCreateException, SocketConnectException {
		Socket socket = null;
		KeyValuesUtils utils = new KeyValuesUtils(map);
		InetSocketAddress isa;
		try {
			// TLS is off unless the map sets ssl to true.
			if (!utils.getValue(SSL, false)) {
				socket = new Socket();
			} else {
				String trustStore = (String) utils.getValue(TRUST_STORE);
				String trustStorePassword = (String) utils.getValue(TRUST_STORE_PASSWORD);

				// The trust store is loaded into a context used by this socket only, so it is read on
				// every call and does not affect other sockets; without one the default is used.
				SocketFactory factory = trustStore == null ? SSLSocketFactory.getDefault()
						: createSocketFactory(trustStore, trustStorePassword);
				socket = factory.createSocket();
				SSLParameters params = ((SSLSocket) socket).getSSLParameters();
				// HTTPS endpoint identification makes the TLS handshake check the server
				// certificate against the host being connected to.
				params.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket) socket).setSSLParameters(params);
			}

			// A local port of 0 lets the system pick one, and a null localHost binds to the
			// wildcard address.
			int localPort = utils.getValue(LOCAL_PORT, 0);
			InetAddress localHost = (InetAddress) utils.getValue(LOCAL_HOST);

			// Binding and setting options happen before connect so they apply to the connection
			// attempt.
			socket.bind(new InetSocketAddress(localHost, localPort));
			initSocket(socket, utils);

			// The host name is resolved here, so an unknown host or a port outside 0 to 65535 is
			// reported as a create failure.
			isa = new InetSocketAddress(host, port);
		} catch (Exception e) {
			IOUtils.closeIO(socket);
			throw new SocketCreateException(e);
		}

		// A timeout of 0 waits with no limit.
		int timeout = utils.getValue(CONNECT_TIMEOUT, 0);
		try {
			// 若为握手，此时还没有握手
			socket.connect(isa, timeout);
			if (handshaker != null) {
				// The handshaker receives the same map, so it can read its own keys.
				handshaker.handShake(socket, map);
			}
		} catch (Exception e) {
			IOUtils.closeIO(socket);
			throw new SocketConnectException(e);
		}
		return socket;
	}

	/**
	 * An SSL socket factory that trusts the certificates of the given trust store, read on every
	 * call and used by the sockets of this factory only.
	 */
	public static SSLSocketFactory createSocketFactory(String trustStore, String trustStorePassword)
			throws IOException {
		// A null password loads the store without an integrity check.
		try {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			FileInputStream in = new FileInputStream(trustStore);
			try {
				ks.load(in, trustStorePassword == null ? null : trustStorePassword.toCharArray());
			} finally {
				in.close();
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ctx = SSLContext.getInstance("TLS");
			// No key managers are given, so this context presents no client certificate; the null
			// random source selects the default one.
			ctx.init(null, tmf.getTrustManagers(), null);
			return ctx.getSocketFactory();
		} catch (GeneralSecurityException e) {
			// Security failures are wrapped so that callers handle a single IOException type.
			throw new IOException(e);
		}
	}

	/**
	 * Each option falls back to the socket's current value, so a key missing from the map leaves
	 * that setting as it was.
	 */
	private static void initSocket(Socket socket, KeyValuesUtils utils) throws SocketException {
		boolean reuseAddress = utils.getValue(REUSE_ADDRESS, socket.getReuseAddress());
		int soTimeout = utils.getValue(SO_TIMEOUT, socket.getSoTimeout());
		boolean keepAlive = utils.getValue(KEEP_ALIVE, socket.getKeepAlive());
		boolean tcpNoDelay = utils.getValue(TCP_NODELAY, socket.getTcpNoDelay());
		int sndBuffer = utils.getValue(SND_BUFFER, socket.getSendBufferSize());
		int rcvBuffer = utils.getValue(RCV_BUFFER, socket.getReceiveBufferSize());
		int soLinger = utils.getValue(SO_LINGER, socket.getSoLinger());

		socket.setReuseAddress(reuseAddress);
		socket.setSoTimeout(soTimeout);
		socket.setKeepAlive(keepAlive);
		socket.setTcpNoDelay(tcpNoDelay);
		// Non-positive sizes are skipped, because the socket rejects them with
		// IllegalArgumentException.
		if (sndBuffer > 0)
			socket.setSendBufferSize(sndBuffer);
		if (rcvBuffer > 0)
			socket.setReceiveBufferSize(rcvBuffer);
		// getSoLinger returns -1 when linger is off, so the default keeps it off; 0 or more turns
		// it on for that many seconds.
		if (soLinger >= 0) {
			socket.setSoLinger(true, soLinger);
		}
	}
}
