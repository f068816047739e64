/*
 * Builds file senders, receivers and transport managers, each on a fresh, started connection from
 * one connection factory set up with host, port and credentials. Shorter overloads fill in
 * non-persistent mode and the 120-second default timeout, then delegate to the full overload,
 * which opens the connection and passes it to the implementation. Each level wraps failures in
 * FileTransportException, so a failure reached through a short overload arrives wrapped more than
 * once.
 */
package com.fensalor.mq.file.client.admin;

import com.fensalor.jms.client.ConnectionFactoryImpl;
import com.fensalor.mq.file.client.FileTransportException;
import com.fensalor.mq.file.client.receive.FileReceivedInfo;
import com.fensalor.mq.file.client.receive.FileReceiverImpl;
import com.fensalor.mq.file.client.receive.IFileReceiver;
import com.fensalor.mq.file.client.send.FileSenderImpl;
import com.fensalor.mq.file.client.send.FileSentInfo;
import com.fensalor.mq.file.client.send.IFileSender;

import java.net.UnknownHostException;

import javax.jms.Connection;

/**
 * 创建文件收发端工厂。每次调用本对象的“创建”方法时都会创建一个连接。
 * 
 */
public class FileTransporterObjectFactory {
	/**
	 * Set once in the constructor and shared by every create call; setMaxMessageSize changes it in
	 * place.
	 */
	private final ConnectionFactoryImpl fc;

	/**
	 * 默认请求等待时间（单位：毫秒）
	 */
	public static final long DEFAULT_REQUEST_TIMEOUT = 120000L;

	public FileTransporterObjectFactory(String hostname, int port,
			String user, String passwd) {
		try {
			fc = new ConnectionFactoryImpl(hostname, port);
			fc.setUserName(user);
			fc.setPassword(passwd);
			// Starts at 0; callers change it with setMaxMessageSize.
			fc.setMaxMessageSize(0);
		} catch (UnknownHostException e) {
			// An unresolvable host becomes an unchecked IllegalArgumentException, so the
			// constructor declares no checked exception.
			throw new IllegalArgumentException(
					"Error occured when creating connection factory.", e);
		}
	}
	
	public void setMaxMessageSize(int nsize) {
		fc.setMaxMessageSize(nsize);
	}

	public IFileSender createFileSender(FileSentInfo sendInfo)
			throws FileTransportException {
		try {
			return createFileSender(false, sendInfo);
		} catch (Throwable e) {
			throw new FileTransportException("Create file sender failed.", e);
		}
	}

	public IFileSender createFileSender(boolean isPersistent,
			FileSentInfo sendInfo) throws FileTransportException {
		try {
			return createFileSender(isPersistent, sendInfo,
					DEFAULT_REQUEST_TIMEOUT);
		} catch (Throwable e) {
			throw new FileTransportException("Create file sender failed.", e);
		}
	}

	public IFileSender createFileSender(boolean isPersistent,
			FileSentInfo sendInfo, long timeout) throws FileTransportException {
		try {
			// Each call opens its own connection; no two objects from this factory share one.
			Connection conn = createConnection();
			return new FileSenderImpl(isPersistent, sendInfo, timeout, conn);
		} catch (Throwable e) {
			throw new FileTransportException("Create file sender failed.", e);
		}
	}

	public IFileReceiver createFileReceiver(FileReceivedInfo recInfo)
			throws FileTransportException {
		try {
			return createFileReceiver(false, recInfo);
		} catch (Throwable e) {
			throw new FileTransportException("Create file receiver failed.", e);
		}
	}

	public IFileReceiver createFileReceiver(boolean isPersistent,
			FileReceivedInfo recInfo) throws FileTransportException {
		try {
			return createFileReceiver(isPersistent, recInfo,
					DEFAULT_REQUEST_TIMEOUT);
		} catch (Throwable e) {
			throw new FileTransportException("Create file receiver failed.", e);
		}
	}

	public IFileReceiver createFileReceiver(boolean isPersistent,
			FileReceivedInfo recInfo, long timeout)
			throws FileTransportException {
		try {
			// Like the sender path, this opens a new connection per receiver.
			Connection conn = createConnection();
			return new FileReceiverImpl(isPersistent, recInfo, timeout, conn);
		} catch (Throwable e) {
			throw new FileTransportException("Create file receiver failed.", e);
		}
	}

	public IFileTransportManager createFileTransportManager()
			throws FileTransportException {
		try {
			return createFileTransportManager(DEFAULT_REQUEST_TIMEOUT);
		} catch (Throwable e) {
			throw new FileTransportException("Create file receiver failed.", e);
		}
	}

	public IFileTransportManager createFileTransportManager(long timeout)
			throws FileTransportException {
		try {
			// A new connection per manager as well; FileTransportManagerImpl calls start on it
			// again.
			Connection conn = createConnection();
			return new FileTransportManagerImpl(timeout, conn);
		} catch (Throwable e) {
			throw new FileTransportException("Create file receiver failed.", e);
		}
	}

	private Connection createConnection() throws Exception {
		Connection conn = fc.createConnection();
		// The connection is started before it is handed over, so the created object can use it at
		// once.
		conn.start();
		return conn;
	}
}
