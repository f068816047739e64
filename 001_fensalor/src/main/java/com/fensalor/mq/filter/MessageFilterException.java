/*
 * Checked exception a MessageFilter throws from doFilter when it cannot decide on a message; the
 * four constructors pass the message and cause straight to Exception, so callers must catch or
 * declare it.
 */
package com.fensalor.mq.filter;

/**
 * 消息过滤异常，当消息过滤时出现不能处理的异常时，抛出这个异常。
 *
 */
public class MessageFilterException extends Exception {

	private static final long serialVersionUID = 6819350909217266135L;
	
	/**
	 * @see Exception#Exception()
	 */
	public MessageFilterException() {
		super();
	}
	
	/**
	 * @see Exception#Exception(String)
	 */
	public MessageFilterException(String message) {
		super(message);
	}

	/**
	 * @see Exception#Exception(Throwable)
	 */
	public MessageFilterException(Throwable cause) {
		super(cause);
	}

	/**
	 * @see Exception#Exception(String, Throwable)
	 */
	public MessageFilterException(String message, Throwable cause) {
		super(message, cause);
	}

	
}
