/*
 * Event for one file being dispatched from a pool. It adds two values to FileTransportEvent: a
 * target route, which is either CLIENT_DISPATCH for clients or a router name, and a target
 * destination. Both values are stored as given and never change after construction.
 */
package com.fensalor.mq.file.server.event;

import com.fensalor.mq.file.FileTransportInfo;

/**
 * 文件分发事件。
 * 
 */
public class FileDispatchEvent extends FileTransportEvent {
	/**
	 * 前往客户端路由。
	 */
	public static final String CLIENT_DISPATCH = "jms:fensalor_client";

	private final String routerDispatch;
	private final String desDispatch;

	public FileDispatchEvent(final String eventRouter, final String poolName,
			final FileTransportInfo info, String routerDispatch,
			String desDispatch) {
		super(eventRouter, poolName, info);

		this.routerDispatch = routerDispatch;
		this.desDispatch = desDispatch;
	}

	/**
	 * 获取文件所要分发到的路由，如果是{@link #CLIENT_DISPATCH}
	 * 那么就代表客户端，如果是RouterInfo的名字，那么表明是分发到RouterInfo。
	 * 
	 * @return 路由。
	 */
	public String getRouterDispatch() {
		return this.routerDispatch;
	}

	/**
	 * 获取文件分发的目的地。
	 * 
	 * @return 目的地。
	 */
	public String getDesDispatch() {
		return this.desDispatch;
	}
}
