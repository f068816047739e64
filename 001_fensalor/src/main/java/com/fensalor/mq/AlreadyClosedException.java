package com.fensalor.mq;

import com.fensalor.mq.queue.MessageQueueException;

/**
 * This exception is thrown when an operation is attempted on an object
 * that is already closed.
 */
public class AlreadyClosedException extends MessageQueueException {
    private static final long serialVersionUID = -5975413918256289290L;

    /**
     * Same message and cause handling as the parent exception; this subtype marks use after close.
     */
    public AlreadyClosedException(String msg) {
	super(msg);
    }

	public AlreadyClosedException(Throwable nested) {
		super(nested);
	}

	public AlreadyClosedException(String msg, Throwable nested) {
		super(msg, nested);
	}
}
