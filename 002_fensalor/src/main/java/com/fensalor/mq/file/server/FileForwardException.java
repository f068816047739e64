/*
 * Subtype of FileTransportException with no fields or logic of its own; each constructor forwards
 * the message, integer code and cause it receives, in the combination given, straight to the
 * superclass constructor.
 */
package com.fensalor.mq.file.server;

public class FileForwardException extends FileTransportException
{
	private static final long serialVersionUID = -8949291472309162842L;

	public FileForwardException(String message)
	{
		super(message);
	}

	public FileForwardException(int code, Throwable cause)
	{
		super(code, cause);
	}

	public FileForwardException(String message, int code, Throwable cause)
	{
		super(message, code, cause);
	}

	public FileForwardException(String message, int code)
	{
		super(message, code);
	}

	public FileForwardException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public FileForwardException(Throwable cause)
	{
		super(cause);
	}
}
