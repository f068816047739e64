/*
 * Creates file senders, receivers and transport managers that all talk over the one connection
 * supplied by the caller, instead of opening a connection per object. Overloads default to
 * non-persistent mode and a 120-second timeout and delegate down to the full form, and each level
 * wraps failures in FileTransportException. This class neither starts nor closes the connection.
 * Its lifecycle stays with the caller, apart from the start that FileTransportManagerImpl
 * performs.
 */
package com.fensalor.mq.file.client.admin;

import com.fensalor.mq.file.client.FileTransportException;
import com.fensalor.mq.file.client.receive.FileReceivedInfo;
import com.fensalor.mq.file.client.receive.FileReceiverImpl;
import com.fensalor.mq.file.client.receive.IFileReceiver;
import com.fensalor.mq.file.client.send.FileSenderImpl;
import com.fensalor.mq.file.client.send.FileSentInfo;
import com.fensalor.mq.file.client.send.IFileSender;

import javax.jms.Connection;

/**
 * 创建文件收发端工厂。每次调用本对象的“创建xxx”方法时都会使用构造器参数
 * conn用做通讯。
 * 
 */
public class FileTransporterObjectFactoryByConnection {
	/**
	 * 默认请求等待时间（单位：毫秒）
	 */
	public static final long DEFAULT_REQUEST_TIMEOUT = 120000L;

	/**
	 * Stored as given without checks and shared by every object this factory creates.
	 */
	private final Connection conn;

	public FileTransporterObjectFactoryByConnection(Connection conn) {
		this.conn = conn;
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
			// A failure in the sender's constructor is wrapped with the sender message.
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
			// The receiver uses the same connection as any sender or manager made here.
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
			// The manager's constructor calls start on this shared connection.
			return new FileTransportManagerImpl(timeout, conn);
		} catch (Throwable e) {
			throw new FileTransportException("Create file receiver failed.", e);
		}
	}
}
