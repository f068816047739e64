package com.fensalor.mq.file.server.event;

/**
 * 文件传输的事件监听器。
 * 
 */
public interface FileTransportEvenListener {
	/**
	 * 文件传输开始。
	 * 
	 * @param event
	 *            事件。
	 */
	void fileTransportStart(final FileTransportEvent event);

	/**
	 * 文件传输结束。
	 * 
	 * @param event
	 *            事件。
	 */
	void fileTransportEnd(final FileTransportEvent event);

	/**
	 * 文件分发开始。
	 * 
	 * @param event
	 *            事件。
	 */
	void fileDispatchStart(final FileDispatchEvent event);

	/**
	 * 文件分发结束，该结束指分发到目的地为止，但是不表示目的地收到了，还是处理了
	 * 。
	 * 
	 * @param event
	 *            事件。
	 */
	void fileDispatchEnd(final FileDispatchEvent event);

	/**
	 * 文件被删除。
	 * 
	 * @param event
	 *            事件。
	 */
	void fileDeleted(final FileTransportEvent event);
}
