/*
 * Request named NewRemoveStoreFile that pairs a destination pool with a file UUID passed in
 * directly as a string.
 */
package com.fensalor.mq.file.client.protocol.request;

import com.fensalor.mq.util.StringUtils;

public final class RemoveStoreFile extends FileTransportRequest {

	private static final long serialVersionUID = 1L;

	private String desPool;

	/**
	 * The base constructor stores the UUID before the pool check, which throws
	 * IllegalArgumentException when the pool is empty.
	 */
	public RemoveStoreFile(String desPool, String fileUuid) {
		super(fileUuid);
		if (StringUtils.isEmpty(desPool)) {
			throw new IllegalArgumentException();
		}
		this.desPool = desPool;
	}

	public RemoveStoreFile() {
	}

	public String getRequestName() {
		return "NewRemoveStoreFile";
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

}
