/*
 * Immutable file-transport event that adds two dispatch strings to the five base fields. Because
 * the constructor is private, instances can only be obtained through valueOf.
 */
package com.fensalor.mq.file.client.event;

public class FileDispatchEvent extends FileTransportEvent {

	private final String routerDispatch;

	private final String desDispatch;

	/**
	 * Passes the shared fields up unchanged and stores both dispatch values as given, without null
	 * or empty checks.
	 */
	private FileDispatchEvent(String eventRouter, String eventPool, String fileName, String fileId, String srcRouter,
			String routerDispatch, String desDispatch) {
		super(eventRouter, eventPool, fileName, fileId, srcRouter);
		this.routerDispatch = routerDispatch;
		this.desDispatch = desDispatch;
	}

	public static FileDispatchEvent valueOf(String eventRouter, String eventPool, String fileName, String fileId,
			String srcRouter, String routerDispatch, String desDispatch) {
		return new FileDispatchEvent(eventRouter, eventPool, fileName, fileId, srcRouter, routerDispatch, desDispatch);
	}

	public String getRouterDispatch() {
		return routerDispatch;
	}

	public String getDesDispatch() {
		return desDispatch;
	}

}
