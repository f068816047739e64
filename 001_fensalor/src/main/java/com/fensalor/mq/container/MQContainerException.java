/*
 * Unchecked exception for micro-container operations; it extends MQManagerException, so a handler
 * for that type also catches it.
 */
package com.fensalor.mq.container;

/**
 * 微容器操作异常
 * 
 */
public class MQContainerException extends MQManagerException {
	private static final long serialVersionUID = 1704618455363072936L;

	public MQContainerException() {
		super();
	}

	public MQContainerException(String message, Throwable cause) {
		super(message, cause);
	}

	public MQContainerException(String message) {
		super(message);
	}

	public MQContainerException(Throwable cause) {
		super(cause);
	}

}
