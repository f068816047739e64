/*
 * Request named NewEndReceiveFile that carries a destination pool and an id, alongside the file
 * UUID held by FileTransportRequest.
 */
package com.fensalor.mq.file.client.protocol.request;

import com.fensalor.mq.util.StringUtils;
import com.fensalor.util.Uuid;

public final class EndReceiveFile extends FileTransportRequest {

	private static final long serialVersionUID = 1L;

	private String id;

	private String desPool;

	/**
	 * The base constructor records the UUID first. An empty pool or id, as judged by
	 * StringUtils.isEmpty, then throws IllegalArgumentException.
	 */
	public EndReceiveFile(String desPool, Uuid uuid, String id) {
		super(uuid);
		if (!(StringUtils.isEmpty(desPool) || StringUtils.isEmpty(id))) {
			this.desPool = desPool;
			this.id = id;
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Leaves every field unset; the setters accept any value, without the constructor's checks.
	 */
	public EndReceiveFile() {
	}

	public String getRequestName() {
		return "NewEndReceiveFile";
	}

	public String getId() {
		return id;
	}

	public String getDesPool() {
		return desPool;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDesPool(String desPool) {
		this.desPool = desPool;
	}
}
