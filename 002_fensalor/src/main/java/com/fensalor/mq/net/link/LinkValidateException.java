package com.fensalor.mq.net.link;

/**
 * Checked exception declared by the HandShaker handshake methods. Each constructor passes straight
 * to the matching Exception constructor.
 */
public class LinkValidateException extends Exception {
	private static final long serialVersionUID = -7613489855138773466L;

	/**
	 * Create a new LinkValidateException instance.
	 */
	public LinkValidateException() {
		super();
	}

	/**
	 * Create a new LinkValidateException instance.
	 * 
	 * @param msg
	 *            a value of <code>String</code>
	 */
	public LinkValidateException(String msg) {
		super(msg);
	}

	/**
	 * Create a new LinkValidateException instance.
	 * 
	 * @param msg
	 *            a value of <code>String</code>
	 * @param cause
	 *            a value of <code>Throwable</code>
	 */
	public LinkValidateException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Create a new LinkValidateException instance.
	 * 
	 * @param cause
	 *            a value of <code>Throwable</code>
	 */
	public LinkValidateException(Throwable cause) {
		super(cause);
	}

}
