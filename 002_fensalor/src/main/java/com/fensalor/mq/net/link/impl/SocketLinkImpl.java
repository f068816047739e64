/*
 * Adapts a plain socket to the link interface a linker uses: streams, close and closed-state come
 * straight from the socket, open runs a handshake through the owning linker, and abort tears down
 * both the socket and the linker.
 */
package com.fensalor.mq.net.link.impl;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.mq.net.link.HandShaker;
import com.fensalor.mq.net.link.ILink;
import com.fensalor.mq.net.linker.Linker;
import com.fensalor.mq.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 基于socket的连接实现
 */
public class SocketLinkImpl implements ILink {
	private final Socket socket;
	private final HandShaker handShaker;
	private final Linker<?> linker;
	private final Logger log;

	public SocketLinkImpl(Socket socket, Linker<?> linker, Logger log) {
		this.socket = socket;
		this.linker = linker;
		this.log = log;
		// Each link gets its own HandShaker, used only by open.
		this.handShaker = new HandShaker();
	}

	/**
	 * 获取输入流
	 * 
	 * @return 输入流
	 */
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	/**
	 * 获取输出流
	 * 
	 * @return 输出流
	 */
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		// Closing goes through IOUtils.closeIO, so this method declares no checked exception,
		// unlike Socket.close.
		IOUtils.closeIO(socket);
	}

	/**
	 * 判断连接是否已经关闭
	 * 
	 * @return 是否已经关闭
	 */
	public boolean isClosed() {
		return socket.isClosed();
	}

	/**
	 * 打开连接，连接打开后，需要进行握手操作
	 * 
	 * @throws Throwable
	 */
	public void open() throws Throwable {
		handShaker.handShake(linker, this);
	}

	/**
	 * 取消连接
	 * 
	 * @param reason
	 *            取消连接的原因
	 */
	public void abort(Throwable reason) {
		// The socket is closed before the linker, and the reason is logged only at debug level, so
		// with debug off an abort leaves no log entry here.
		close();
		linker.close();
		if (log.isLoggable(Level2.DEBUG)) {
			log.debug("Socket abort:" + toString(), reason);
		}
	}

	/**
	 * 获取本地socket连接
	 * 
	 * @return 本地socket连接
	 */
	public Socket getSocket() {
		return socket;
	}
}
