/*
 * Request named NewRemoveAllStoreFiles, of type FileTransport, that names only a destination pool.
 * It carries no file UUID, so it extends AbstractRequest rather than FileTransportRequest.
 */
package com.fensalor.mq.file.client.protocol.request;

import com.fensalor.jms.client.transport.request.AbstractRequest;
import com.fensalor.mq.util.StringUtils;

public final class RemoveAllStoreFiles extends AbstractRequest {

	private static final long serialVersionUID = 1L;

	private String desPool;

	/**
	 * The constructor and setDesPool both throw IllegalArgumentException for an empty pool. The
	 * no-argument constructor leaves the pool unset.
	 */
	public RemoveAllStoreFiles(String desPool) {
		if (StringUtils.isEmpty(desPool)) {
			throw new IllegalArgumentException();
		}
		this.desPool = desPool;
	}

	public RemoveAllStoreFiles() {
	}

	public void setDesPool(String desPool) {
		if (StringUtils.isEmpty(desPool)) {
			throw new IllegalArgumentException();
		}
		this.desPool = desPool;
	}

	public String getDesPool() {
		return desPool;
	}

	@Override
	public String getRequestName() {
		return "NewRemoveAllStoreFiles";
	}

	@Override
	public String getRequestType() {
		return "FileTransport";
	}

}
