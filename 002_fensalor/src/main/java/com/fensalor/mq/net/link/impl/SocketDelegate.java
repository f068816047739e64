/*
 * Wraps an already-created socket so that everything written through it is rate-limited, while
 * each other overridden socket operation goes straight to the wrapped socket. The constructor
 * takes the wrapped socket's output stream once and wraps it in a FlowCtrlOutputStream built with
 * the given rate, whose scheduler is the executor passed in. getOutputStream hands out that same
 * stream on every call. Reads, socket options, addresses and state queries are answered by the
 * wrapped socket, not by the Socket state this object inherits.
 */
package com.fensalor.mq.net.link.impl;

import com.fensalor.mq.util.FlowCtrlOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImplFactory;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 将真实的socket对象进行代理，操作出流量控制功能
 */
public class SocketDelegate extends java.net.Socket {
	/**
	 * The socket that owns the real connection; every overridden method except getOutputStream
	 * forwards to it.
	 */
	private final java.net.Socket sc;
	/**
	 * One flow-controlled stream created in the constructor and returned to every caller of
	 * getOutputStream, so all writers share the same throttled stream.
	 */
	private final OutputStream out;

	/**
	 * Precondition: sc must already be connected with its output open, because its output stream
	 * is fetched here; otherwise the IOException from getOutputStream escapes the constructor. The
	 * anonymous subclass supplies the timer as the stream's scheduler.
	 */
	public SocketDelegate(java.net.Socket sc, int rate, final ScheduledExecutorService timer) throws Exception {
		this.sc = sc;
		out = new FlowCtrlOutputStream(sc.getOutputStream(), rate) {
			protected ScheduledExecutorService getScheduleder() {
				return timer;
			}
		};
	}

	public OutputStream getOutputStream() throws IOException {
		return out;
	}

	public void connect(SocketAddress endpoint) throws IOException {
		sc.connect(endpoint);
	}

	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		sc.connect(endpoint, timeout);
	}

	public void bind(SocketAddress bindpoint) throws IOException {
		sc.bind(bindpoint);
	}

	public InetAddress getInetAddress() {
		return sc.getInetAddress();
	}

	public InetAddress getLocalAddress() {
		return sc.getLocalAddress();
	}

	public int getPort() {
		return sc.getPort();
	}

	public int getLocalPort() {
		return sc.getLocalPort();
	}

	public SocketAddress getRemoteSocketAddress() {
		return sc.getRemoteSocketAddress();
	}

	public SocketAddress getLocalSocketAddress() {
		return sc.getLocalSocketAddress();
	}

	public SocketChannel getChannel() {
		return sc.getChannel();
	}

	/**
	 * Input is not throttled; only the output side goes through flow control.
	 */
	public InputStream getInputStream() throws IOException {
		return sc.getInputStream();
	}

	public void setTcpNoDelay(boolean on) throws SocketException {
		sc.setTcpNoDelay(on);
	}

	public boolean getTcpNoDelay() throws SocketException {
		return sc.getTcpNoDelay();
	}

	public void setSoLinger(boolean on, int linger) throws SocketException {
		sc.setSoLinger(on, linger);
	}

	public int getSoLinger() throws SocketException {
		return sc.getSoLinger();
	}

	public void sendUrgentData(int data) throws IOException {
		sc.sendUrgentData(data);
	}

	public void setOOBInline(boolean on) throws SocketException {
		sc.setOOBInline(on);
	}

	public boolean getOOBInline() throws SocketException {
		return sc.getOOBInline();
	}

	public void setSoTimeout(int timeout) throws SocketException {
		sc.setSoTimeout(timeout);
	}

	public int getSoTimeout() throws SocketException {
		return sc.getSoTimeout();
	}

	public void setSendBufferSize(int size) throws SocketException {
		sc.setSendBufferSize(size);
	}

	public int getSendBufferSize() throws SocketException {
		return sc.getSendBufferSize();
	}

	public void setReceiveBufferSize(int size) throws SocketException {
		sc.setReceiveBufferSize(size);
	}

	public int getReceiveBufferSize() throws SocketException {
		return sc.getReceiveBufferSize();
	}

	public void setKeepAlive(boolean on) throws SocketException {
		sc.setKeepAlive(on);
	}

	public boolean getKeepAlive() throws SocketException {
		return sc.getKeepAlive();
	}

	public void setTrafficClass(int tc) throws SocketException {
		sc.setTrafficClass(tc);
	}

	public int getTrafficClass() throws SocketException {
		return sc.getTrafficClass();
	}

	public void setReuseAddress(boolean on) throws SocketException {
		sc.setReuseAddress(on);
	}

	public boolean getReuseAddress() throws SocketException {
		return sc.getReuseAddress();
	}

	/**
	 * Closes only the wrapped socket; the flow-controlled stream is closed in shutdownOutput, not
	 * here.
	 */
	public void close() throws IOException {
		sc.close();
	}

	public void shutdownInput() throws IOException {
		sc.shutdownInput();
	}

	/**
	 * The wrapped socket's output is shut down first, then the throttled stream that sits on top
	 * of it is closed.
	 */
	public void shutdownOutput() throws IOException {
		sc.shutdownOutput();
		out.close();
	}

	public String toString() {
		return sc.toString();
	}

	public boolean isConnected() {
		return sc.isConnected();
	}

	public boolean isBound() {
		return sc.isBound();
	}

	public boolean isClosed() {
		return sc.isClosed();
	}

	public boolean isInputShutdown() {
		return sc.isInputShutdown();
	}

	public boolean isOutputShutdown() {
		return sc.isOutputShutdown();
	}

	/**
	 * Static, so it hides Socket's method rather than overriding it; it forwards to Socket's
	 * JVM-wide factory setter, which affects every socket created afterwards, not only delegates.
	 */
	public static void setSocketImplFactory(SocketImplFactory fac) throws IOException {
		Socket.setSocketImplFactory(fac);
	}

	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		sc.setPerformancePreferences(connectionTime, latency, bandwidth);
	}
}
