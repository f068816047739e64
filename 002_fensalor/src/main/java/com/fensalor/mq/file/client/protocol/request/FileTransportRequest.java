/*
 * Base class for file-transport requests. It fixes the request type to "FileTransport" and holds
 * the file's UUID as a string.
 */
package com.fensalor.mq.file.client.protocol.request;

import com.fensalor.jms.client.transport.request.AbstractRequest;
import com.fensalor.util.Uuid;

public abstract class FileTransportRequest extends AbstractRequest {
	
	private static final long serialVersionUID = 1L;
	
	private String fileUuid;
	
	/**
	 * The null assertion runs only when assertions are enabled; otherwise a null uuid fails on
	 * toString with NullPointerException.
	 */
	protected FileTransportRequest(Uuid uuid){
		assert uuid != null;
		this.fileUuid = uuid.toString();
	}
	
	protected FileTransportRequest(String fileUuid){
		assert fileUuid != null;
		this.fileUuid = fileUuid;
	}
	
	protected FileTransportRequest(){}
	
	@Override
	public String getRequestType() {
		return "FileTransport";
	}
	
	public String getFileUuid(){
		return fileUuid;
	}
	
	public void setFileUuid(String fileUuid){
		this.fileUuid = fileUuid;
	}
}
