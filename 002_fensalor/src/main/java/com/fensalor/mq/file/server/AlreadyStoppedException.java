/*
 * Subtype of FileTransportException that adds no state or behaviour; each of its six constructors
 * passes its own mix of message, integer code and cause unchanged to the matching superclass
 * constructor.
 */
package com.fensalor.mq.file.server;

public class AlreadyStoppedException extends FileTransportException
{
	private static final long serialVersionUID = 4153604064504833864L;

	public AlreadyStoppedException(String message)
	{
		super(message);
	}

	public AlreadyStoppedException(int code, Throwable cause)
	{
		super(code, cause);
	}

	public AlreadyStoppedException(String message, int code, Throwable cause)
	{
		super(message, code, cause);
	}

	public AlreadyStoppedException(String message, int code)
	{
		super(message, code);
	}

	public AlreadyStoppedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public AlreadyStoppedException(Throwable cause)
	{
		super(cause);
	}

}
