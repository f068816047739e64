/*
 * Exception thrown when the file transport service cannot be used; DestinationFile raises it when
 * FileTransportService.getInstance() returns null. Each constructor only forwards its message,
 * node index and cause to FileTransportException.
 */
package com.fensalor.mq.file.server;

/**
 * 使用了不支持的文件传输服务。
 * 
 */
public class UnsupportedFileTransportService extends FileTransportException {
	private static final long serialVersionUID = -6897427948699193821L;

	public UnsupportedFileTransportService(String msg) {
		super(msg);
	}

	public UnsupportedFileTransportService(int nodeIndex, Throwable cause) {
		super(nodeIndex, cause);
	}

	public UnsupportedFileTransportService(String msg, int nodeIndex,
			Throwable cause) {
		super(msg, nodeIndex, cause);
	}

	public UnsupportedFileTransportService(String msg, int nodeIndex) {
		super(msg, nodeIndex);
	}

	public UnsupportedFileTransportService(String msg, Throwable cause) {
		super(msg, cause);
	}

	public UnsupportedFileTransportService(Throwable cause) {
		super(cause);
	}
}
