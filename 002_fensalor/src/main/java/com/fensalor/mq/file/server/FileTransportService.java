/*
 * Runs the file-transport service inside the MQ server. Start resolves two store providers from
 * the store manager and wires the file provider into a local and a remote file pool manager, which
 * share one registry. It also creates two system queues, registers MBeans and registers a
 * destination builder. Requests arrive as object messages on the request queue. An inner listener
 * decodes each one, dispatches it by request type to a handler that looks up a pool (local first,
 * then remote), and puts the reply on the message's reply-to queue or topic. Stopping undoes this
 * and saves the registry last.
 */
package com.fensalor.mq.file.server;

import com.fensalor.jms.channel.JMSServerChannel;
import com.fensalor.jms.client.transport.Reply;
import com.fensalor.jms.client.transport.Request;
import com.fensalor.jms.client.transport.reply.BooleanReply;
import com.fensalor.jms.client.transport.reply.ExceptionReply;
import com.fensalor.jms.client.transport.reply.SerializableObjectReply;
import com.fensalor.jms.client.transport.reply.VoidReply;
import com.fensalor.jms.destination.QueueImpl;
import com.fensalor.jms.destination.TopicImpl;
import com.fensalor.jms.message.MessageImpl;
import com.fensalor.jms.util.JmsMessageCoder;
import com.fensalor.mq.config.file.FilePoolConfig;
import com.fensalor.mq.config.resource.LocalQueueConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.file.FileTransportInfo;
import com.fensalor.mq.file.client.FilePrepareSentInfo;
import com.fensalor.mq.file.client.FileTransportInfoList;
import com.fensalor.mq.file.client.protocol.request.EndReceiveFile;
import com.fensalor.mq.file.client.protocol.request.GetFileTransportInfos;
import com.fensalor.mq.file.client.protocol.request.PrepareReceiveFile;
import com.fensalor.mq.file.client.protocol.request.PrepareSendFile;
import com.fensalor.mq.file.client.protocol.request.RemoveAllStoreFiles;
import com.fensalor.mq.file.client.protocol.request.RemoveStoreFile;
import com.fensalor.mq.file.server.destination.DestinationFileBuilder;
import com.fensalor.mq.file.server.manage.LocalFilePoolManager;
import com.fensalor.mq.file.server.manage.LocalFilePoolManagerMBean;
import com.fensalor.mq.file.server.manage.RemoteFilePoolManager;
import com.fensalor.mq.file.server.manage.RemoteFilePoolManagerMBean;
import com.fensalor.mq.file.server.pool.FilePool;
import com.fensalor.mq.file.server.pool.LocalFilePool;
import com.fensalor.mq.file.server.pool.unit.FilePoolUnit;
import com.fensalor.mq.file.server.pool.unit.LocalFilePoolUnit;
import com.fensalor.mq.file.server.provider.FileStoreProvider;
import com.fensalor.mq.manager.MQService;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.message.WireMessageUtils;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.LocalQueueManager;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.MessageQueueListener;
import com.fensalor.mq.queue.QueueStoppedException;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.store.MQStoreManager;
import com.fensalor.mq.store.MQStoreManagerMBean;
import com.fensalor.mq.store.ManagedStoreProviderMBean;
import com.fensalor.mq.store.MessageStoreProvider;
import com.fensalor.mq.topic.TopicBroker;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.MQTransactionFactory;
import com.fensalor.mq.transaction.QueueTransactionFactory;
import com.fensalor.mq.transaction.TopicTransactionFactory;
import com.fensalor.mq.transaction.TransactionId;
import com.fensalor.util.FixedBitSet;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.jms.Destination;
import javax.jms.ObjectMessage;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * 文件传输服务
 * 
 */

public class FileTransportService extends MQService implements
		FileTransportServiceMBean {

	private LocalFilePoolManager localFilePoolMgr;

	private RemoteFilePoolManager remoteFilePoolMgr;

	private FileResourceRegistry fileRegistry;

	/**
	 * Set by the constructor, so getInstance returns the most recently constructed service, or
	 * null before any has been built.
	 */
	private static FileTransportService instance;

	/**
	 * Backs both system queues; it is resolved in startService before addSystemResource runs, so
	 * the queues can only be created after that point.
	 */
	private MessageStoreProvider adminStoreProvider;

	private String adminStoreProviderName;

	private String fileStoreProviderName;

	private FileStoreProvider fileStoreProvider;

	public FileTransportService() {
		super("FileTransport");
		instance = this;
	}

	/**
	 * Ignores the name the MBean server proposes and always registers under the fixed OBJECT_NAME,
	 * so only one such service can be registered per server.
	 */
	@Override
	protected ObjectName getObjectName(MBeanServer mbs, ObjectName name) {
		return OBJECT_NAME;
	}

	public static FileTransportService getInstance() {
		return instance;
	}

	public LocalFilePoolManager getLocalFilePoolMgr() {
		return localFilePoolMgr;
	}

	public FileStoreProvider getFileStoreProvider() {
		return fileStoreProvider;
	}

	public RemoteFilePoolManager getRemoteFilePoolMgr() {
		return remoteFilePoolMgr;
	}

	public FileResourceRegistry getFileResourceRegistry() {
		return fileRegistry;
	}

	/**
	 * Creates the queue on the given store provider and starts it before adding it to the local
	 * queue manager, so it is already running when other code can find it.
	 */
	private MessageQueue addSystemQueue(String queueName,
			MessageStoreProvider storeProvider) throws Exception {

		LocalQueueManager lqm = MQServer.getInstance().getLocalQueueManager();

		LocalQueue queue = lqm.createQueue(new LocalQueueConfig(queueName),
				storeProvider);

		queue.setExpiryCheckInterval(60);
		queue.start();

		lqm.addQueue(queue);

		return queue;

	}

	/**
	 * Clears resource-manager entries with the two system queue names (skipped when there is no
	 * resource manager) before creating the queues. Only the request queue gets a listener; the
	 * reply queue is created bare. Any failure is wrapped in MessageQueueException.
	 */
	private void addSystemResource() throws MessageQueueException {

		try {

			ResourceManager rm = ResourceManager.getInstance();

			if (rm != null) {

				rm.removeResource(ResourceType.Queue,
						"SYSTEM.Queue.Local.FT_ADMIN_REQUEST");

				rm.removeResource(ResourceType.Queue,
						"SYSTEM.Queue.Local.FT_ADMIN_REPLY");

			}

			// Add request queue for data node file transport service
			MessageQueue qr = addSystemQueue("SYSTEM.Queue.Local.FT_ADMIN_REQUEST",
					adminStoreProvider);

			addRequestHandle(qr);

			// Add reply queue for data node file transport service
			addSystemQueue("SYSTEM.Queue.Local.FT_ADMIN_REPLY", adminStoreProvider);

		} catch (Exception ex) {

			throw new MessageQueueException("Failed to init system queue.", ex);

		}

	}

	/**
	 * Each RequestHandle serves a single message and then calls back here for a fresh one. If
	 * listening fails the error is only logged, and from then on nothing serves the request queue.
	 */
	private void addRequestHandle(MessageQueue mQueue) {

		try {

			RequestHandle requestHandle = new RequestHandle(mQueue);

			requestHandle.listen();

		} catch (Exception ex) {

			log.error("Error occurred to liste on file transport request queue.",
					ex);

		}

	}

	/**
	 * One-shot listener: it owns one transaction on the request queue, handles at most one message
	 * or one exception with it, then hands over to a new instance.
	 */
	private class RequestHandle implements MessageQueueListener {

		private final MessageQueue queue;

		/**
		 * Created in listen; committed after onMessage, or rolled back in onException.
		 */
		private TransactionId txid;

		RequestHandle(MessageQueue queue) {

			this.queue = queue;

		}

		public void listen() throws MessageQueueException {

			// The transaction must exist before listening, because the listen call binds message
			// receipt to it.
			txid = queue.createTransaction();

			queue.listenMessage(this, txid, null, 0L, -1L);

		}

		/**
		 * Only object messages whose payload is a Request get a reply. Any other message is
		 * dropped without a reply but is still committed in the finally block, so it is consumed
		 * rather than redelivered.
		 */
		public void onMessage(WireMessage message) {

			assert message != null;

			try {

				MessageImpl mrq = JmsMessageCoder.decode(message, null);

				if (mrq instanceof ObjectMessage) {

					ObjectMessage reqMsg = (ObjectMessage) mrq;

					Destination replyTo = reqMsg.getJMSReplyTo();

					Serializable object = reqMsg.getObject();

					if (object != null && object instanceof Request) {

						Request req = (Request) object;

						Reply reply = handleRequest(req);

						WireMessage replyMessage = WireMessageUtils
								.createWireMessage(reply, false, 4, 0L);

						// Sets the correlation ID to the request's message ID so the requester can
						// match this reply to its request.
						replyMessage.setSystemProperty("JMSCorrelationID",
								reqMsg.getJMSMessageID());

						// handleReply returns false when reply-to is neither a QueueImpl nor a
						// TopicImpl, null included; the reply is then lost and only a warning is
						// logged.
						if (!handleReply(replyMessage, replyTo)) {

							log.warning("Failed to handle the reply of file transport request.");

						}

					}

				}

			} catch (Exception ex) {

				log.warning("Failed to handle the file transport request.", ex);

			} finally {

				// Commits whether or not handling succeeded, so a request that fails is not
				// redelivered. A commit failure is only logged, and a new listener is registered
				// either way.
				try {

					queue.commit(txid);

				} catch (MessageQueueException ex) {

					log.warning(
							"Failed to handle the file transport request.", ex);

				}

				// listen again for the next request
				addRequestHandle(queue);

			}

		}

		/**
		 * Rolls back the receive so the message stays on the queue. Rollback errors are swallowed.
		 * A QueueStoppedException ends the listening chain, so a stopped queue does not loop
		 * re-registering listeners; any other exception is logged and listening resumes.
		 */
		public void onException(Exception e) {

			try {

				queue.rollback(txid);

			} catch (Exception ex) {

			}

			if (!(e instanceof QueueStoppedException)) {

				log.error(
						"Error occurred when receiving file transport request.",
						e);

				// listen again for the next request
				addRequestHandle(queue);

			}

		}

		/**
		 * A timeout is treated as impossible by assertion; with assertions disabled it does
		 * nothing and no new listener is registered.
		 */
		public void onTimeout() {

			assert false;

		}

		public int getConsumerId() {

			return 0;

		}

		public List<MessageHandle> getRecoveredMsgs() {

			return null;

		}

		/**
		 * Picks a transaction factory by destination type: queues are looked up in the local queue
		 * manager, topics through their broker. The reply is put in a new transaction and
		 * committed, returning true. If that fails, the transaction is rolled back and an
		 * exception naming the destination is thrown; if the rollback also fails, the exception
		 * reports the rollback instead. replyName is used only in those messages.
		 */
		private boolean handleReply(WireMessage reply, Destination replyDest)
				throws Exception {

			MQTransactionFactory factory = null;

			String replyName = null;

			replyName = "";

			if (replyDest instanceof QueueImpl) {

				String queueName = ((QueueImpl) replyDest).getName();

				replyName = queueName;

				MessageQueue localQueue = MQServer.getInstance()
						.getLocalQueueManager().getLocalQueue(queueName);

				factory = new QueueTransactionFactory(localQueue);

			} else if (replyDest instanceof TopicImpl) {

				String topicName = ((TopicImpl) replyDest).getName();

				replyName = topicName;

				TopicBroker broker = MQServer.getInstance().getTopicManager()
						.getTopicBroker(topicName);

				factory = new TopicTransactionFactory(broker);

			}

			if (null != factory) {

				MQTransaction mqTxn = null;

				try {

					mqTxn = factory.createTransaction(null);

					mqTxn.putMessage(reply);

					mqTxn.commit(true);

					return true;

				} catch (Exception ex) {

					if (null != mqTxn) {

						try {

							mqTxn.rollback();

						} catch (Exception ex2) {

							throw new Exception(
									"Failed to rollback:" + replyName, ex);

						}

					}

					throw new Exception(
							"Failed to put message to destination :"
									+ replyName, ex);

				}

			}

			return false;
		}

		/**
		 * Dispatches on the request's runtime type. Every handler exception becomes an
		 * ExceptionReply carrying the message and cause, so the requester gets a reply unless
		 * sending it fails. Unknown request types get an ExceptionReply naming the request.
		 */
		private Reply handleRequest(Request request) {

			Reply reply = null;

			try {

				if (request instanceof PrepareReceiveFile) {

					reply = doPrepareReceiveFile((PrepareReceiveFile) request);

				} else if (request instanceof PrepareSendFile) {

					reply = doPrepareSendFile((PrepareSendFile) request);

				} else if (request instanceof EndReceiveFile) {

					reply = doEndReceiveFile((EndReceiveFile) request);

				} else if (request instanceof GetFileTransportInfos) {

					reply = doGetFileTransportInfos((GetFileTransportInfos) request);

				} else if (request instanceof RemoveStoreFile) {

					reply = doRemoveStoreFile((RemoveStoreFile) request);

				} else if (request instanceof RemoveAllStoreFiles) {

					reply = doRemoveAllStoreFiles((RemoveAllStoreFiles) request);

				} else {

					reply = new ExceptionReply("No such request : '"
							+ request.getRequestName()
							+ "' on target : 'File Transport'");

				}

			} catch (Exception ex) {

				reply = new ExceptionReply(
						"do admin operation Failed. " + ex.getMessage(), ex);

			}

			return reply;

		}

		/**
		 * Pool lookup checks local pools first, so a name present in both managers resolves to the
		 * local pool. When no pool matches, an ExceptionReply is returned rather than an exception
		 * thrown.
		 */
		private Reply doRemoveAllStoreFiles(RemoveAllStoreFiles files)
				throws Exception {

			Reply reply = null;

			String desPool = files.getDesPool();

			FilePool pool = null;

			if (localFilePoolMgr.isFilePoolContains(desPool)) {

				pool = localFilePoolMgr.getFilePool(desPool);

			} else if (remoteFilePoolMgr.isFilePoolContains(desPool)) {

				pool = remoteFilePoolMgr.getFilePool(desPool);

			}

			if (null != pool) {

				pool.deleteUnits();

				reply = new VoidReply();

			} else {

				reply = new ExceptionReply("The desPool is not find:" + desPool);

			}

			return reply;
		}

		/**
		 * Removing a uuid the pool does not hold is a no-op that still answers VoidReply, so
		 * repeating the request gives the same reply.
		 */
		private Reply doRemoveStoreFile(RemoveStoreFile file) throws Exception {

			Reply reply = null;

			String desPool = file.getDesPool();

			FilePool pool = null;

			if (localFilePoolMgr.isFilePoolContains(desPool)) {

				pool = localFilePoolMgr.getFilePool(desPool);

			} else if (remoteFilePoolMgr.isFilePoolContains(desPool)) {

				pool = remoteFilePoolMgr.getFilePool(desPool);

			}

			if (null != pool) {

				String fileUuid = file.getFileUuid();

				if (pool.isUnitContains(fileUuid)) {

					pool.deleteUnit(fileUuid);

				}

				reply = new VoidReply();

			} else {

				reply = new ExceptionReply("The desPool is not find:" + desPool);

			}

			return reply;

		}

		/**
		 * With reach set, the reply holds only units whose isReceived is true, collected into a
		 * new list so the pool's own list is untouched. For example, if three units exist and one
		 * is received, the reply lists that one; otherwise all three are listed.
		 */
		private Reply doGetFileTransportInfos(GetFileTransportInfos infos) {

			Reply reply = null;

			String desPool = infos.getDesPool();

			boolean reach = infos.isReach();

			FilePool pool = null;

			if (localFilePoolMgr.isFilePoolContains(desPool)) {

				pool = localFilePoolMgr.getFilePool(desPool);

			} else if (remoteFilePoolMgr.isFilePoolContains(desPool)) {

				pool = remoteFilePoolMgr.getFilePool(desPool);

			}

			if (null != pool) {

				List<FileTransportInfo> unitsInfos = pool.getUnitsInfos();

				// all or reach
				if (reach) {

					List<FileTransportInfo> tmpInfos = new LinkedList<FileTransportInfo>();

					for (FileTransportInfo tmp : unitsInfos) {

						if (tmp.isReceived()) {

							tmpInfos.add(tmp);

						}

					}

					unitsInfos = tmpInfos;

				}

				FileTransportInfoList res = new FileTransportInfoList();

				res.setInfosList(unitsInfos);

				reply = new SerializableObjectReply(res);

			} else {

				reply = new ExceptionReply("The desPool is not find:" + desPool);

			}

			return reply;

		}

		/**
		 * Replies with the pool's message size and the unit's accept-history bit set. The bit set
		 * is null when the pool has no unit for the uuid, so the sender then gets no history.
		 */
		private Reply doPrepareSendFile(PrepareSendFile sendFile) {

			Reply reply = null;

			FilePool pool = null;

			String desPool = sendFile.getDesPool();

			String fileUuid = sendFile.getFileUuid();

			if (localFilePoolMgr.isFilePoolContains(desPool)) {

				pool = localFilePoolMgr.getFilePool(desPool);

			} else if (remoteFilePoolMgr.isFilePoolContains(desPool)) {

				pool = remoteFilePoolMgr.getFilePool(desPool);

			}

			if (null != pool) {

				FilePoolUnit unit = pool.getUnit(fileUuid);

				FixedBitSet bitSet = null;

				if (null != unit) {

					bitSet = unit.getAcceptHistory();

				}

				reply = new SerializableObjectReply(new FilePrepareSentInfo(
						pool.getMsgSize(), bitSet));

			} else {

				reply = new ExceptionReply("The desPool is not find:" + desPool);

			}

			return reply;

		}

		/**
		 * Looks in local pools only. The client id must already be in the unit's dispatch history,
		 * which doPrepareReceiveFile adds. Ending fires the dispatch-end event with a fixed source
		 * label. The unit is then cleaned only when its pool is marked for deletion and the unit
		 * reports it has dispatched to all. A clean failure is logged, and the reply is still
		 * VoidReply.
		 */
		private Reply doEndReceiveFile(EndReceiveFile file) throws Exception {

			Reply reply = null;

			String desPool = file.getDesPool();

			LocalFilePool pool = localFilePoolMgr
					.getFilePool(desPool);

			if (null != pool) {

				String fileUuid = file.getFileUuid();

				LocalFilePoolUnit unit = pool.getUnit(fileUuid);

				if (unit != null) {

					String id = file.getId();

					if (unit.isDispatchHistoryContains(id)) {

						unit.fireFileDispatchEnd("jms:fensalor_client", id);

						// 下发完毕删除
						if (unit.getFilePool().isDelete() && unit.isDispatchAll()) {

							try {

								unit.clean();

							} catch (Exception ex) {

								log.warning(
										"Error cooured when clean filePoolUnit:"
												+ unit.getUuid(), ex);

							}

						}

						reply = new VoidReply();

					} else {

						reply = new ExceptionReply("The cilent id is not find:"
								+ id);

					}

				} else {

					reply = new ExceptionReply("the file pool unit is not find:"
							+ fileUuid);

				}

			} else {

				reply = new ExceptionReply("the file pool is not find:"
						+ desPool);

			}

			return reply;
		}

		/**
		 * Looks in local pools only. The BooleanReply mirrors whether addDispatchHistory accepted
		 * the client id together with the requested history flag.
		 */
		private Reply doPrepareReceiveFile(PrepareReceiveFile receiveFile)
				throws Exception {

			Reply reply = null;

			String desPool = receiveFile.getDesPool();

			LocalFilePool pool = localFilePoolMgr
					.getFilePool(desPool);

			if (null != pool) {

				String fileUuid = receiveFile.getFileUuid();

				LocalFilePoolUnit unit = pool.getUnit(fileUuid);

				if (unit != null) {

					String id = receiveFile.getId();

					if (unit.addDispatchHistory(id, receiveFile.quireHistory())) {

						reply = new BooleanReply(true);

					} else {

						reply = new BooleanReply(false);

					}

				} else {

					reply = new ExceptionReply("the file is not find:"
							+ fileUuid.toString());

				}

			} else {

				reply = new ExceptionReply("the desPool is not find:" + desPool);

			}

			return reply;

		}

	}

	/**
	 * Detaches each system queue from the local queue manager before deleting its store; a queue
	 * that is not present is skipped.
	 */
	private void cleanSystemResource() throws MessageQueueException {

		LocalQueueManager lqm = MQServer.getInstance().getLocalQueueManager();

		LocalQueue requestQueue = (LocalQueue) lqm.getLocalQueue("SYSTEM.Queue.Local.FT_ADMIN_REQUEST");

		if (requestQueue != null) {

			lqm.removeLocalQueue(requestQueue);

			requestQueue.delete();

		}

		LocalQueue replyQueue = (LocalQueue) lqm.getLocalQueue("SYSTEM.Queue.Local.FT_ADMIN_REPLY");

		if (replyQueue != null) {

			lqm.removeLocalQueue(replyQueue);

			replyQueue.delete();

		}

	}

	/**
	 * The managers and registry are built before super.startService. The admin provider must be a
	 * MessageStoreProvider. The file provider must be non-null and implement both
	 * FileStoreProvider and ManagedStoreProviderMBean, and the error messages report which check
	 * failed. Both managers get the provider and the shared registry before the system queues are
	 * made and the registry is loaded. Their MBeans are registered before they start, and the
	 * destination builder comes last.
	 */
	protected void startService() throws Exception {

		localFilePoolMgr = new LocalFilePoolManager();

		remoteFilePoolMgr = new RemoteFilePoolManager();

		fileRegistry = new FileResourceRegistry();

		super.startService();

		MQServer.getInstance().addMessageBinding(FileTransportBinding.getInstance());

		MQStoreManager sm = getMQMicroContainer().getMBeanInterface(
				MQStoreManagerMBean.OBJECT_NAME, MQStoreManager.class);

		if (null == sm) {

			throw new Exception("MQStoreManager not exists");

		}

		if (null == getAdminStoreProviderName()) {

			throw new Exception("Attribute AdminStoreProviderName is null");

		}

		Object storeProvider = sm.getStoreProvider(getAdminStoreProviderName());

		// A missing provider is also caught here, since null fails instanceof; the message then
		// shows null as the provider.
		if (!(storeProvider instanceof MessageStoreProvider)) {

			throw new Exception("Invalid AdminStoreProvider  " + storeProvider
					+ ",it must implements interface "
					+ MessageStoreProvider.class.getName());

		}

		adminStoreProvider = (MessageStoreProvider) storeProvider;

		if (null == getFileTransportStoreProviderName()) {

			throw new Exception(
					"Attribute FileTransportStoreProviderName is null");

		}

		Object fileTransportStoreProvider = sm
				.getStoreProvider(getFileTransportStoreProviderName());

		if (fileTransportStoreProvider == null) {

			throw new Exception("FileTransportStoreProvider with name "
					+ getFileTransportStoreProviderName() + " not found.");

		}

		if (!(fileTransportStoreProvider instanceof FileStoreProvider && fileTransportStoreProvider instanceof ManagedStoreProviderMBean)) {

			throw new Exception("Invalid FileTransportStoreProvider  "
					+ fileTransportStoreProvider + ",it must implements interface "
					+ FileStoreProvider.class.getName() + " and "
					+ ManagedStoreProviderMBean.class.getName());

		} else {

			fileStoreProvider = (FileStoreProvider) fileTransportStoreProvider;

			localFilePoolMgr.setFileStoreProvider(fileStoreProvider);

			remoteFilePoolMgr.setFileStoreProvider(fileStoreProvider);

			remoteFilePoolMgr.setFileResourceRegistry(fileRegistry);

			localFilePoolMgr.setFileResourceRegistry(fileRegistry);

			addSystemResource();

			fileRegistry.load();

			fileRegistry.registerMBean();

			getMQMicroContainer().registerMBean(localFilePoolMgr,
					LocalFilePoolManagerMBean.OBJECT_NAME);

			getMQMicroContainer().registerMBean(remoteFilePoolMgr,
					RemoteFilePoolManagerMBean.OBJECT_NAME);

			localFilePoolMgr.start();

			remoteFilePoolMgr.start();

			JMSServerChannel.registerDestinationBuilder(DestinationFileBuilder
					.getInstance());

		}

	}

	/**
	 * Expects startService to have run, because the managers and registry are dereferenced without
	 * null checks. Failures while cleaning the queues are only logged so that the rest of shutdown
	 * proceeds. The registry is saved after its MBean is unregistered.
	 */
	protected void stopService() throws Exception {

		super.stopService();

		try {

			cleanSystemResource();

		} catch (Exception ex) {

			log.warning("Error occured when cleaning system resource for file transport.", ex);

		}

		MQServer.getInstance().removeMessageBinding(FileTransportBinding.getInstance());

		localFilePoolMgr.stop();

		remoteFilePoolMgr.stop();

		getMQMicroContainer().unregisterMBean(LocalFilePoolManagerMBean.OBJECT_NAME);

		getMQMicroContainer().unregisterMBean(RemoteFilePoolManagerMBean.OBJECT_NAME);

		fileRegistry.unregisterMBean();

		fileRegistry.save();

	}

	public String getAdminStoreProviderName() {

		return adminStoreProviderName;

	}

	public void setAdminStoreProviderName(String name) {

		String old = adminStoreProviderName;

		adminStoreProviderName = name;

		sendAttributeChangeNotification("AdminStoreProviderNam", old, name);

	}

	/**
	 * Each added or removed config is saved at once, so the registry on disk follows every change.
	 */
	public void addConfig(FilePoolConfig config) throws Exception {

		fileRegistry.addConfig(config);

		fileRegistry.save();

	}

	public void removeConfig(FilePoolConfig config) throws Exception {

		fileRegistry.removeConfig(config);

		fileRegistry.save();

	}

	public String getFileTransportStoreProviderName() {

		return fileStoreProviderName;

	}

	public void setFileTransportStoreProviderName(String name) {

		String old = fileStoreProviderName;

		fileStoreProviderName = name;

		sendAttributeChangeNotification("FileTransportStoreProviderName", old,
				name);

	}

	/**
	 * Tries local pools first and falls back to remote ones; returns null when neither manager has
	 * the name.
	 */
	public FilePool getFilePool(String filePoolName) {

		FilePool pool = localFilePoolMgr.getFilePool(filePoolName);

		if (null == pool) {

			pool = remoteFilePoolMgr.getFilePool(filePoolName);

		}

		return pool;

	}

}
