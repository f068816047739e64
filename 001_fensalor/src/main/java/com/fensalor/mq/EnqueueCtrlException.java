/*
 * Signals a failure of enqueue control as a MessageQueueException, carrying a message, an optional
 * cause and a numeric or string error code.
 */
package com.fensalor.mq;

import com.fensalor.mq.queue.MessageQueueException;

/**
 * Describes an error with enqueue control.
 */
public class EnqueueCtrlException extends MessageQueueException {

    private static final long serialVersionUID = -6334039711355251648L;

    /**
     * -1 is the error code used when none is given.
     */
    public EnqueueCtrlException(String msg) {
	this(msg, -1);
    }

    public EnqueueCtrlException(String msg, int errorCode) {
	super(msg, errorCode);
    }

    public EnqueueCtrlException(String msg, String errorCode) {
	super(msg, errorCode);
    }

    /**
     * Takes its message from the cause, so a null cause fails here with NullPointerException.
     */
    public EnqueueCtrlException(Throwable nested) {
	this(nested.getMessage(), -1, nested);
    }

    public EnqueueCtrlException(String msg, Throwable nested) {
	this(msg, -1, nested);
    }

    public EnqueueCtrlException(int errorCode, Throwable nested) {
	this(nested.getMessage(), -1, nested);
    }

    public EnqueueCtrlException(String msg, int errorCode, Throwable nested) {
	super(msg, errorCode, nested);
    }
}
