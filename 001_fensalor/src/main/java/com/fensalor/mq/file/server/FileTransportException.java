/*
 * Base exception for file transport errors. It extends MessageQueueException, so handlers that
 * catch queue exceptions also catch it. Each of its six constructors forwards its message, integer
 * code and cause combination unchanged to the superclass.
 */
package com.fensalor.mq.file.server;

import com.fensalor.mq.queue.MessageQueueException;

public class FileTransportException extends MessageQueueException {
	private static final long serialVersionUID = 1920974994266317922L;

	public FileTransportException(String message) {
		super(message);
	}

	public FileTransportException(int code, Throwable cause) {
		super(code, cause);
	}

	public FileTransportException(String message, int code, Throwable cause) {
		super(message, code, cause);
	}

	public FileTransportException(String message, int code) {
		super(message, code);
	}

	public FileTransportException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileTransportException(Throwable cause) {
		super(cause);
	}
	
}
