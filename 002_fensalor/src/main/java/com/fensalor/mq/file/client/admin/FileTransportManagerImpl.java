/*
 * Manages stored transport files on a remote service: each operation builds one request object,
 * sends it through a queue-based requestor and reads the serializable reply. A matching reply type
 * is success. An ExceptionReply's cause is rethrown. Any other reply, including null, is turned
 * into an error. Every failure reaches the caller wrapped in FileTransportException. The
 * requestor, built from the connection and timeout given at construction, is the only state, and
 * close releases it.
 */
package com.fensalor.mq.file.client.admin;

import com.fensalor.jms.client.transport.TransportException;
import com.fensalor.jms.client.transport.reply.ExceptionReply;
import com.fensalor.jms.client.transport.reply.SerializableObjectReply;
import com.fensalor.jms.client.transport.reply.VoidReply;
import com.fensalor.mq.file.FileTransportInfo;
import com.fensalor.mq.file.client.FileTransportException;
import com.fensalor.mq.file.client.FileTransportInfoList;
import com.fensalor.mq.file.client.base.IMessageRequestor;
import com.fensalor.mq.file.client.base.QueueBaseMessageRequestor;
import com.fensalor.mq.file.client.protocol.request.GetFileTransportInfos;
import com.fensalor.mq.file.client.protocol.request.RemoveAllStoreFiles;
import com.fensalor.mq.file.client.protocol.request.RemoveStoreFile;

import java.io.Serializable;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;

public class FileTransportManagerImpl implements IFileTransportManager {
	private final IMessageRequestor requestor;

	FileTransportManagerImpl(long timeout, Connection conn)
			throws FileTransportException {
		// The requestor is built before the connection is started, so a start failure leaves an
		// already built requestor that is never closed.
		requestor = new QueueBaseMessageRequestor(conn, timeout);
		try {
			// FileTransporterObjectFactory hands over a connection it has already started, and JMS
			// ignores start on a running connection; a caller-supplied connection from the
			// by-connection factory gets started here.
			conn.start();
		} catch (JMSException e) {
			throw new FileTransportException("Start connection failed.");
		}
	}

	public List<FileTransportInfo> getFileInfos(String path, boolean isSent)
			throws FileTransportException {
		GetFileTransportInfos req = new GetFileTransportInfos(path, isSent);
		try {
			Serializable response = this.requestor.request(req);
			if (response instanceof SerializableObjectReply) {
				// The result must be a FileTransportInfoList; any other type fails the cast and is
				// reported through the Throwable branch with the generic message.
				return ((FileTransportInfoList) ((SerializableObjectReply) response)
						.getResult()).getInfosList();
			}
			if (response instanceof ExceptionReply) {
				// The server-side cause thrown here is caught by the Throwable branch below, so
				// the caller sees it as the cause of a FileTransportException.
				throw ((ExceptionReply) response).getCause();
			}
			throw new Exception("the reply is not expected");
		} catch (TransportException e) {
			// TransportException is caught before Throwable so that transport failures keep their
			// own message.
			throw new FileTransportException("failed to send request", e);
		} catch (Throwable e) {
			throw new FileTransportException("Get infos of all files failed.", e);
		}
	}

	public List<FileTransportInfo> getFileInfos(String path)
			throws FileTransportException {
		// Defaults isSent to true.
		return getFileInfos(path, true);
	}

	public void removeAllStoreFiles(String path) throws FileTransportException {
		RemoveAllStoreFiles req = new RemoveAllStoreFiles(path);
		try {
			Serializable response = this.requestor.request(req);
			if (response instanceof ExceptionReply) {
				throw ((ExceptionReply) response).getCause();
			}

			// Only VoidReply counts as success; null fails this instanceof test as well.
			if (!(response instanceof VoidReply)) {
				throw new Exception("the reply is not expected");
			}
		} catch (TransportException e) {
			throw new FileTransportException("failed to send request", e);
		} catch (Throwable e) {
			throw new FileTransportException("Remove all store files failed.", e);
		}
	}

	public void removeStoreFile(String path, String mid)
			throws FileTransportException {
		RemoveStoreFile req = new RemoveStoreFile(path, mid);
		try {
			Serializable response = this.requestor.request(req);
			if (response instanceof ExceptionReply) {
				throw ((ExceptionReply) response).getCause();
			}

			if (!(response instanceof VoidReply))
				throw new Exception("the reply is not expected");
		} catch (TransportException e) {
			throw new FileTransportException("failed to send request", e);
		} catch (Throwable e) {
			throw new FileTransportException("Remove store files failed.", e);
		}
	}

	public void close() {
		// Releases the requestor; the connection passed to the constructor is not touched here.
		this.requestor.close();
	}
}
