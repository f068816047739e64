/*
 * A JMS destination backed by a named file pool rather than by a message store. Sending inserts
 * the message into the pool, and consuming returns a consumer bound to one unit of that pool. The
 * destination's name serves as the pool name on both paths. Both paths first look up the
 * FileTransportService singleton and fail with UnsupportedFileTransportService when it is absent.
 * They then fail with a plain Exception when the pool or unit cannot be found. Consuming also
 * needs the unitId and clientId options, so a destination without both cannot be consumed.
 */
package com.fensalor.mq.file.server.destination;

import com.fensalor.jms.destination.ExtDestinationImpl;
import com.fensalor.jms.server.JMSConsumer;
import com.fensalor.jms.server.JMSSession;
import com.fensalor.jms.server.destination.AbstractJMSDestination;
import com.fensalor.jms.server.destination.DestinationContext;
import com.fensalor.mq.file.server.FileTransportService;
import com.fensalor.mq.file.server.JMSFileConsumer;
import com.fensalor.mq.file.server.UnsupportedFileTransportService;
import com.fensalor.mq.file.server.manage.LocalFilePoolManager;
import com.fensalor.mq.file.server.pool.FilePool;
import com.fensalor.mq.file.server.pool.LocalFilePool;
import com.fensalor.mq.file.server.pool.unit.LocalFilePoolUnit;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.util.StringUtils;

import javax.transaction.xa.Xid;

/**
 * 消息文件目的地，该目的地是虚目的地。提供了服务消费特定文件内容的接口。
 * 
 */
public class DestinationFile extends AbstractJMSDestination {
	private static final String UNIT_ID = "unitId";
	private static final String CLIENT_ID = "clientId";

	/**
	 * 构造函数。
	 * 
	 * @param dest
	 *            目的地项。
	 * @param context
	 *            目的地上下文。
	 * @throws Exception
	 */
	public DestinationFile(final ExtDestinationImpl dest,
			final DestinationContext context) throws Exception {
		super(dest, context, -1);
	}

	@Override
	public JMSConsumer createConsumer(JMSSession session, int acknowledgeMode,
			String messageSelector, boolean noLocal) throws Exception {
		// Both options are read from the destination: unitId selects the unit inside the pool, and
		// clientId is handed to the new consumer.
		final String unitId = this.getOption(UNIT_ID);
		final String clientId = this.getOption(CLIENT_ID);

		// A missing or empty option is rejected before any pool lookup, and the full URI is put
		// into the message.
		if (StringUtils.isEmpty(unitId) || StringUtils.isEmpty(clientId))
			throw new Exception("Bad format of query:" + destination.getUri());

		final String poolName = destination.getName();
		final LocalFilePoolManager fpm = getLocalFilePoolManager();

		// Consumers resolve the pool through the local pool manager, while sendMessage goes
		// through FileTransportService.getFilePool. Both lookups use the same pool name.
		final LocalFilePool pool = fpm.getFilePool(poolName);
		if (pool == null)
			throw new Exception("Failed to found the file pool:" + poolName);

		final LocalFilePoolUnit filePoolUnit = pool.getUnit(unitId);
		if (filePoolUnit == null)
			throw new Exception("Failed to found the file:" + unitId);

		// The consumer is bound to this single unit and client. acknowledgeMode is passed through,
		// while messageSelector and noLocal are not used.
		return new JMSFileConsumer(session, acknowledgeMode, filePoolUnit,
				clientId, this);
	}

	@Override
	public void initPermission() {
	}

	@Override
	public void sendMessage(JMSSession session, Xid xid, WireMessage message,
			MQTransaction transaction) throws Exception {
		// xid and transaction are not used; the message is handed straight to the pool.
		final String poolName = destination.getName();
		sendFilePoolMessage(poolName, message);
	}

	private void sendFilePoolMessage(String poolName, WireMessage message)
			throws Exception {
		final FileTransportService fts = getFileTransportService();
		final FilePool filePool = fts.getFilePool(poolName);

		// A missing pool is reported as a plain Exception, unlike a missing service, which raises
		// UnsupportedFileTransportService.
		if (filePool != null)
			filePool.insertMessage(message);
		else
			throw new Exception("Failed to found the file pool:" + poolName);
	}

	/**
	 * Both helpers repeat the same null check on the singleton, so either path fails the same way
	 * when the service is unavailable.
	 */
	private FileTransportService getFileTransportService()
			throws UnsupportedFileTransportService {
		final FileTransportService fts = FileTransportService.getInstance();
		if (fts == null) {
			throw new UnsupportedFileTransportService(
					"Failed to find the service of file transport.");
		}

		return fts;
	}

	private LocalFilePoolManager getLocalFilePoolManager()
			throws UnsupportedFileTransportService {
		final FileTransportService fts = FileTransportService.getInstance();
		if (fts == null) {
			throw new UnsupportedFileTransportService(
					"Failed to find the service of file transport.");
		}

		return fts.getLocalFilePoolMgr();
	}
}
