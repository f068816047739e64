package com.fensalor.mq.socket.handshaker;

import com.fensalor.mq.socket.ex.SocketHandshakeException;

import java.net.Socket;
import java.util.Map;

/**
 *
 * handshaker
 */
public interface Handshaker {
	/**
	 *
	 * key of the protocol attribute
	 */
	static final String PROTOCOL = "protocol";

	/**
	 *
	 * do handshake with this socket.
	 */
	void handShake(Socket socket, Map<Object, Object> att)
			throws SocketHandshakeException;

}
