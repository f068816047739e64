/*
 * Reports that an MQ operation timed out, as a MessageQueueException with a message, an optional
 * cause and an error code in int or string form.
 */
package com.fensalor.mq;

import com.fensalor.mq.queue.MessageQueueException;

/**
 * MQ处理超时异常
 */
public class MessageQueueTimeoutException extends MessageQueueException {
    private static final long serialVersionUID = 638338178484009066L;

    /**
     * Without an explicit code, the error code is -1.
     */
    public MessageQueueTimeoutException(String message) {
        this(message, -1);
    }
    
    public MessageQueueTimeoutException(String message, int errorCode) {
	super(message, errorCode);
    }
    
    public MessageQueueTimeoutException(String message, String errorCode) {
	super(message, errorCode);
    }
    
    /**
     * The message is copied from the cause, so a null cause fails here with NullPointerException.
     */
    public MessageQueueTimeoutException(Throwable nested) {
	this(nested.getMessage(), -1, nested);
    }

    public MessageQueueTimeoutException(String message, Throwable nested) {
	this(message, -1, nested);
    }

    public MessageQueueTimeoutException(int errorCode, Throwable nested) {
	this(nested.getMessage(), -1, nested);
    }

    public MessageQueueTimeoutException(String message, int errorCode, Throwable nested) {
	super(message, errorCode, nested);
    }
}
