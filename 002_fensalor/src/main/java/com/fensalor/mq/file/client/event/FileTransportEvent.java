/*
 * Immutable value that holds the router, pool, file name, file id and source router of one
 * file-transport event. The protected constructor lets subclasses such as FileDispatchEvent add
 * fields, while other callers build plain events through valueOf.
 */
package com.fensalor.mq.file.client.event;

public class FileTransportEvent {

	private final String eventRouter;

	private final String eventPool;

	private final String fileName;

	private final String fileId;

	private final String srcRouter;

	/**
	 * Stores each argument as given; null or empty strings are accepted.
	 */
	protected FileTransportEvent(String eventRouter, String eventPool, String fileName, String fileId, String srcRouter) {
		this.eventRouter = eventRouter;
		this.eventPool = eventPool;
		this.fileName = fileName;
		this.fileId = fileId;
		this.srcRouter = srcRouter;
	}

	public String getEventRouter() {
		return eventRouter;
	}

	public String getEventPool() {
		return eventPool;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileId() {
		return fileId;
	}

	public String getSrcRouter() {
		return srcRouter;
	}

	public static FileTransportEvent valueOf(String eventRouter, String eventPool, String fileName, String fileId,
			String srcRouter) {
		return new FileTransportEvent(eventRouter, eventPool, fileName, fileId, srcRouter);
	}

}
