/*
 * Signals a failed socket handshake as an IOException; AuthenticateHandshaker wraps each of its
 * failures in it, and the cause-only form keeps a null message.
 */
package com.fensalor.mq.socket.ex;

import java.io.IOException;

public class SocketHandshakeException extends IOException {
	private static final long serialVersionUID = 2532965966323895473L;

	public SocketHandshakeException() {
		super();
	}

	public SocketHandshakeException(String msg) {
		super(msg);
	}

	public SocketHandshakeException(String msg, Throwable ex) {
		super(msg);
		initCause(ex);
	}

	public SocketHandshakeException(Throwable ex) {
		super();
		initCause(ex);
	}

}
