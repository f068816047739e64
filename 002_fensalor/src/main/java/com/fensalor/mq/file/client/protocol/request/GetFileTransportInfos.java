/*
 * Request named NewGetFileTransportInfos, of type FileTransport, that names a destination pool and
 * a reach flag. It extends AbstractRequest directly and carries no file UUID.
 */
package com.fensalor.mq.file.client.protocol.request;

import com.fensalor.jms.client.transport.request.AbstractRequest;
import com.fensalor.mq.util.StringUtils;

public final class GetFileTransportInfos extends AbstractRequest{

	private final static long serialVersionUID = 1L;

	private String desPool;

	private boolean reach;

	/**
	 * The constructor and setDesPool both reject a pool that StringUtils.isEmpty reports as empty,
	 * throwing IllegalArgumentException. The reach flag has no constraint.
	 */
	public GetFileTransportInfos(String desPool, boolean reach) {
		if (StringUtils.isEmpty(desPool)) {
			throw new IllegalArgumentException();
		}
		this.desPool = desPool;
		this.reach = reach;
	}

	public GetFileTransportInfos() {
	}

	public String getRequestName() {
		return "NewGetFileTransportInfos";
	}

	@Override
	public String getRequestType() {
		return "FileTransport";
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

	public boolean isReach() {
		return reach;
	}

	public void setReach(boolean reach) {
		this.reach = reach;
	}

}
