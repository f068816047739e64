/*
 * Request named NewPrepareSendFile that carries the file UUID, a destination pool and the file's
 * size.
 */
package com.fensalor.mq.file.client.protocol.request;

import com.fensalor.mq.util.StringUtils;
import com.fensalor.util.Uuid;

public class PrepareSendFile extends FileTransportRequest {

	private static final long serialVersionUID = 1L;

	private String desPool;

	private long fileSize;

	/**
	 * Only negative sizes are rejected, so a size of 0 passes. An empty pool or a negative size
	 * throws IllegalArgumentException, and setDesPool and setFileSize enforce the same rules. The
	 * no-argument constructor skips both checks.
	 */
	public PrepareSendFile(Uuid uuid, String desPool, long fileSize) {
		super(uuid);
		if (!(StringUtils.isEmpty(desPool) || fileSize < 0)) {
			this.desPool = desPool;
			this.fileSize = fileSize;
		} else {
			throw new IllegalArgumentException();
		}
	}

	public PrepareSendFile() {
	}

	public String getRequestName() {
		return "NewPrepareSendFile";
	}

	public String getDesPool() {
		return desPool;
	}

	public void setDesPool(String desPool) {
		if (StringUtils.isEmpty(desPool)) {
			throw new IllegalArgumentException();
		}
		this.desPool = desPool;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		if (fileSize < 0) {
			throw new IllegalArgumentException();
		}
		this.fileSize = fileSize;
	}

}
