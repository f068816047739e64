/*
 * Checked exception for a message that cannot be decoded; it carries a text and a cause but no
 * error code.
 */
package com.fensalor.mq;

/**
 * 消息解码异常
 */
public class MessageDecodeException extends Exception {
    private static final long serialVersionUID = -7032360129979646881L;
    public MessageDecodeException() { }
    public MessageDecodeException(String msg) {
	super(msg);
    }

    public MessageDecodeException(Throwable t) {
	super(t);
    }

    public MessageDecodeException(String msg, Throwable t) {
	super(msg, t);
    }
}
