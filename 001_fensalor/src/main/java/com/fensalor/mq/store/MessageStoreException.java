/*
 * Signals a message store failure as a MessageQueueException; each constructor hands its message,
 * error code ec and cause unchanged to the matching superclass constructor.
 */
package com.fensalor.mq.store;

import com.fensalor.mq.queue.MessageQueueException;

public class MessageStoreException extends MessageQueueException {
	private static final long serialVersionUID = -2134953714482059734L;

	public MessageStoreException(String msg, Throwable ex) {
		super(msg, ex);
	}

	public MessageStoreException(String msg) {
		super(msg);
	}

	public MessageStoreException(Throwable ex) {
		super(ex);
	}

	public MessageStoreException(int ec, Throwable ex) {
		super(ec, ex);
	}

	public MessageStoreException(String msg, int ec, Throwable ex) {
		super(msg, ec, ex);
	}

	public MessageStoreException(String msg, int ec) {
		super(msg, ec);
	}
}
