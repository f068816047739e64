/*
 * Exception for file store failures, a FileTransportException subtype. Each of its six
 * constructors passes its message, integer code and cause combination unchanged to the parent.
 */
package com.fensalor.mq.file.server;

public class FileStoreException extends FileTransportException {

	private static final long serialVersionUID = -3615137861654402669L;

	public FileStoreException(String message) {
		super(message);
	}

	public FileStoreException(int code, Throwable cause) {
		super(code, cause);
	}

	public FileStoreException(String message, int code, Throwable cause) {
		super(message, code, cause);
	}

	public FileStoreException(String message, int code) {
		super(message, code);
	}

	public FileStoreException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileStoreException(Throwable cause) {
		super(cause);
	}
	
}
