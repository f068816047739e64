/*
 * Unchecked base exception for service-manager errors; each constructor passes message and cause
 * straight to RuntimeException.
 */
package com.fensalor.mq.container;

/**
 * 服务管理器的相关异常，该类为运行时异常
 * 
 */
public class MQManagerException extends RuntimeException {
	private static final long serialVersionUID = 6010245506437710104L;

	public MQManagerException() {
		super();
	}

	public MQManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public MQManagerException(String message) {
		super(message);
	}

	public MQManagerException(Throwable cause) {
		super(cause);
	}
}
