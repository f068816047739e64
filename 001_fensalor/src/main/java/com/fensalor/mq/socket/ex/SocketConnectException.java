/*
 * Signals a failed socket connection as an IOException; initCause attaches any cause, so the
 * cause-only constructor leaves the message null.
 */
package com.fensalor.mq.socket.ex;

import java.io.IOException;

public class SocketConnectException extends IOException {
	private static final long serialVersionUID = -5783664600845705570L;

	public SocketConnectException() {
		super();
	}

	public SocketConnectException(String msg) {
		super(msg);
	}

	public SocketConnectException(String msg, Throwable ex) {
		super(msg);
		initCause(ex);
	}

	public SocketConnectException(Throwable ex) {
		super();
		initCause(ex);
	}
}
