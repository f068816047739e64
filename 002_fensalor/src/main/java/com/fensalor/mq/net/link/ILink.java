/*
 * Contract for one socket-based link between linkers: open it, read and write through its streams,
 * close it or abort it with a cause, and reach its socket.
 */
package com.fensalor.mq.net.link;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public interface ILink {
	/**
	 * 打开这个连接
	 */
	public void open() throws Throwable;

	/**
	 * 获取输入流
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * 获取输出流
	 */
	public OutputStream getOutputStream() throws IOException;

	/**
	 * 关闭连接
	 */
	public void close();

	/**
	 * 连接是否已关闭
	 */
	public boolean isClosed();

	/**
	 * 终止这条连接
	 * 
	 * @param ex
	 *            终止的原因
	 */
	public void abort(Throwable ex);

	/**
	 * 获取连接的socket
	 */
	public Socket getSocket();

}
