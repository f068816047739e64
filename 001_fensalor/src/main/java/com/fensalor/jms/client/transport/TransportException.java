/*
 * Checked exception for transport failures, offering the standard empty, message, cause and
 * message-plus-cause constructors.
 */
package com.fensalor.jms.client.transport;

/**
 * The <code>TransportExcception</code> defined the exception in transport progress.
 */
public class TransportException extends Exception {
	/**
	 * Fixed version id used by Java serialization of this exception.
	 */
	private static final long serialVersionUID = 5475402874990049739L;
	
	public TransportException() {
	}
	
	public TransportException(String message) {
		super(message);
	}
	
	public TransportException(Throwable exception) {
		super(exception);
	}
	
	public TransportException(String message, Throwable exception) {
		super(message, exception);
	}
}
