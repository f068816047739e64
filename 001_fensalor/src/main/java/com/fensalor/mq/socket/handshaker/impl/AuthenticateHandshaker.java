/*
 * Authenticates an opened socket: it connects it with the attribute map's protocol, wraps it in a
 * connection, posts a SimpleAuthenticate built from the user and pwd attributes, and fails when
 * the reply carries an error.
 */
package com.fensalor.mq.socket.handshaker.impl;

import com.fensalor.mq.socket.SocketConnection;
import com.fensalor.mq.socket.command.Command;
import com.fensalor.mq.socket.command.impl.SimpleAuthenticate;
import com.fensalor.mq.socket.ex.SocketHandshakeException;
import com.fensalor.mq.socket.handshaker.Handshaker;
import com.fensalor.mq.util.KeyValuesUtils;
import com.fensalor.net.MuxSocket;

import java.net.Socket;
import java.util.Map;

/**
 *
 * authenticate by username/password
 *
 */
public class AuthenticateHandshaker implements Handshaker {
	public static final String KEY_USER = "user";
	public static final String KEY_PWD = "pwd";

	@Override
	public void handShake(Socket socket, Map<Object, Object> att)
			throws SocketHandshakeException {
		try {
			MuxSocket.connect(socket, (String) KeyValuesUtils.getValue(att,
					PROTOCOL));

			SocketConnection connection = new SocketConnection(socket);
			String user = (String) KeyValuesUtils.getValue(att, KEY_USER);
			String pwd = (String) KeyValuesUtils.getValue(att, KEY_PWD);

			Command command = connection.post(new SimpleAuthenticate(user, pwd));

			// A non-null error on the returned command marks a rejected login; rethrowing it sends
			// it to the single catch below.
			if (command.getError() != null) {
				throw command.getError();
			}

		} catch (Throwable e) {
			// Catching Throwable turns every failure, including a ClassCastException from a
			// non-String attribute, into a SocketHandshakeException with the original as its
			// cause.
			throw new SocketHandshakeException(e);
		}
	}

}
