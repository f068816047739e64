/*
 * Immutable record naming the router and pool where a file transport step happened, plus the
 * FileTransportInfo it concerns. The constructor's poolName is kept as eventPool. File name, id
 * and source router are read from the info on each call rather than copied, so a null info makes
 * those three getters throw NullPointerException.
 */
package com.fensalor.mq.file.server.event;

import com.fensalor.mq.file.FileTransportInfo;

/**
 * 文件传输过程的事件。
 * 
 */
public class FileTransportEvent {
	private final String eventRouter;
	private final String eventPool;
	private final FileTransportInfo info;

	public FileTransportEvent(final String eventRouter, final String poolName,
			final FileTransportInfo info) {
		this.eventRouter = eventRouter;
		this.eventPool = poolName;
		this.info = info;
	}

	/**
	 * 获取事件所在的路由。
	 * 
	 * @return 路由名字。
	 */
	public String getEventRouter() {
		return this.eventRouter;
	}

	/**
	 * 获取事件所针对的文件名。
	 * 
	 * @return 文件名。
	 */
	public String getFileName() {
		return this.info.getFileName();
	}

	/**
	 * 获取事件所针对的文件的ID。
	 * 
	 * @return 文件id。
	 */
	public String getFileId() {
		return this.info.getFileUuid();
	}

	/**
	 * 获取事件所针对的文件当前分发的路由。
	 * 
	 * @return 分发路由。
	 */
	public String getSrcRouter() {
		return this.info.getSrcRouter();
	}

	/**
	 * 获取事件针对的文件池。
	 * 
	 * @return 文件池名字。
	 */
	public String getEventPool() {
		return this.eventPool;
	}
}
