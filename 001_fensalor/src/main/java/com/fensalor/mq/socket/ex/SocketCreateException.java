/*
 * Signals a failure to create a socket as an IOException; a cause is attached with initCause, so
 * the cause-only form keeps a null message.
 */
package com.fensalor.mq.socket.ex;

import java.io.IOException;

public class SocketCreateException extends IOException {
	private static final long serialVersionUID = -1659295411529154313L;

	public SocketCreateException() {
		super();
	}

	public SocketCreateException(String msg) {
		super(msg);
	}

	public SocketCreateException(String msg, Throwable ex) {
		super(msg);
		initCause(ex);
	}

	public SocketCreateException(Throwable ex) {
		super();
		initCause(ex);
	}
}
