/*
 * Reports the outcome of one receive: the bytes handled, any exception and the MD5 check result,
 * with file name, size and uuid read from the shared FileReceivedInfo.
 */
package com.fensalor.mq.file.client.receive;

import com.fensalor.mq.file.client.FileOptResult;
import com.fensalor.util.Uuid;

public final class FileReceivedResult extends FileOptResult {
	private static final long serialVersionUID = 7117450754750063058L;

	private FileReceivedInfo info;
	
	/**
	 * Stays nocheck unless the receiver sets it after every message has arrived.
	 */
	private MD5CheckResult md5Result = MD5CheckResult.nocheck;

	public FileReceivedResult(FileReceivedInfo info) {
		this.info = info;
	}

	/**
	 * True once the handled byte count reaches or passes the file size.
	 */
	public boolean isFinished() {
		return info.getFileSize() <= optSize;
	}

	public MD5CheckResult getMD5Result() {
		return md5Result;
	}

	void setMD5Result(MD5CheckResult result) {
		this.md5Result = result;
	}

	public String getFileName(){
		return info.getFileName();
	}

	public long getFileSize(){
		return info.getFileSize();
	}
	
	public Uuid getFileUuid(){
		return Uuid.fromString(info.getFileUuid());
	}

}
