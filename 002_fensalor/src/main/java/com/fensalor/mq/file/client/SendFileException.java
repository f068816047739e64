/*
 * Checked exception for a failed file send; the four constructors pass a message, a cause, both or
 * neither to the parent.
 */
package com.fensalor.mq.file.client;

/**
 * 发送文件异常。
 */
public class SendFileException extends FileTransportException {
	private static final long serialVersionUID = -4583046826288716983L;

	public SendFileException() {
		super();
	}

	public SendFileException(String s) {
		super(s);
	}

	public SendFileException(Throwable t) {
		super(t);
	}

	public SendFileException(String s, Throwable t) {
		super(s, t);
	}
}
