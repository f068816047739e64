/*
 * Forwards one file's messages to other file pools, one message per forwardMessage(dest, fwdDest)
 * call. Each call takes the next index not yet dispatched to dest, reads that message from the
 * cache, and either sends it in a transaction on the routing forward queue when the target router
 * is not this server's, or inserts it directly into the named local file pool. Success marks the
 * dispatch history for dest; a cache miss or any failure rolls it back so the index is offered
 * again. When one destination completes and every destination is done, clean deletes the unit from
 * its pool.
 */
package com.fensalor.mq.file.server.pool.unit;

import com.fensalor.mq.config.file.FilePoolForwardDestination;
import com.fensalor.mq.file.server.FileForwardException;
import com.fensalor.mq.file.server.FileTransportException;
import com.fensalor.mq.file.server.history.PersistenceDispatchHistoryManager;
import com.fensalor.mq.file.server.pool.FilePool;
import com.fensalor.mq.file.server.pool.RemoteFilePool;
import com.fensalor.mq.file.server.store.FilePoolUnitStore;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.MQTransactionFactory;
import com.fensalor.mq.transaction.QueueTransactionFactory;
import com.fensalor.util.Uuid;

public class RemoteFilePoolUnit extends FilePoolUnit {
	private final boolean needCopy;
	private RemoteFilePool rPool;

	public RemoteFilePoolUnit(String fileUuid, FilePoolUnitStore store,
			RemoteFilePool rPool) {
		super(fileUuid, store, rPool);
		this.rPool = rPool;
		// Fixed at construction: with more than one destination, each forward sends a clone with a
		// new uid and JMSMessageID; with a single destination the cached message itself is updated
		// and sent.
		needCopy = this.rPool.queryDestinationsNum() > 1;
	}

	public synchronized void start() throws FileTransportException {

		try {

			if (this.running) {
				return;
			}

			this.running = true;
			super.start();
			// The dispatch history manager is given the unit directory and this unit before the
			// history is started.
			PersistenceDispatchHistoryManager historyMgr = new PersistenceDispatchHistoryManager(
					dir, this);
			this.historyMgr.setDispatchHistoryManager(historyMgr);
			this.historyMgr.start();

		} catch (Exception e) {
			log.error(String.format(
					"Error occured when starting file pool unit:%s %s",
					rPool.getPoolName(), getUuid()), e);
			throw new FileTransportException(String.format(
					"Error occured when starting file pool unit:%s %s",
					rPool.getPoolName(), getUuid()));
		}
	}

	public synchronized void stop() throws FileTransportException {
		try {
			// Acts only while running; a failure is logged without its cause and rethrown.
			if (this.running) {
				super.stop();
				this.running = false;
			}
		} catch (Exception e) {
			log.error(String.format(
					"Error occured when stopping file pool unit:%s %s",
					rPool.getPoolName(), getUuid()));
			throw new FileTransportException(String.format(
					"Error occured when stopping file pool unit:%s %s",
					rPool.getPoolName(), getUuid()));
		}
		
	}

	public RemoteFilePool getFilePool() {
		return rPool;
	}
	/**把消息转发给指定queue*/
	private void forwardMessage(MessageQueue queue, WireMessage message)
			throws FileTransportException {
		// Each forward uses its own transaction on the queue: put, then commit(true), then a
		// rollback on failure. A failed rollback is reported with the original exception as its
		// cause.
		MQTransactionFactory tranFactory = new QueueTransactionFactory(queue);
		MQTransaction transaction = null;
		try {
			// 事务失败则回滚
			transaction = tranFactory.createTransaction(null);
			transaction.putMessage(message);
			transaction.commit(true);
		} catch (Exception e) {
			if (transaction != null) {
				try {
					transaction.rollback();
				} catch (Exception roe) {
					throw new FileForwardException(
							"Rollback failed. forward message to queue '"
									+ queue.getQueueName() + "' failed.", e);
				}
			}
			throw new FileForwardException("Forward message to queue '"
					+ queue.getQueueName() + "' failed.", e);
		}

	}

	public void clean() throws FileTransportException {
		// Unlike the local unit, deletion does not depend on a pool delete flag.
		if(isDispatchAll()){
			rPool.deleteUnit(this.info.getFileUuid());
		}
	}
	/**把下一条待分派给dest的消息转发到指定的目的路由和文件池*/
	public boolean forwardMessage(String dest, FilePoolForwardDestination fwdDest)
			throws FileTransportException {
		boolean success = false;
		int dispatchMsgIndex = -1;
		// 去获取当前文件的消息
		dispatchMsgIndex = historyMgr.nextMessageIndex2Dispatch(dest);
		// 没有可以分派的消息
		if (dispatchMsgIndex == -1) {
			// A result of -1 returns false without touching the history.
			return success;
		}
		String dstRouter = "";
		String dstPool = "";
		try {
			dstRouter = fwdDest.getRouterName();
			dstPool = fwdDest.getPoolName();

			WireMessage message = this.cache.get(dispatchMsgIndex);
			// A cache miss rolls the history back and returns false.
			if (message == null) {
				historyMgr.updateDispatchHistory(dest, dispatchMsgIndex, false);
				return success;
			}
			// 进行消息转发
			if (!dstRouter.equals(server.getRouterName())) {
				MessageQueue localQueue = null;
				try {
					// 用路由转发队列转发消息
					localQueue = server.getRoutingManager()
							.getOrCreateForwardQueue(dstRouter);
					// With no forward queue nothing is sent and the dispatch history is rolled back.
					if (localQueue != null) {
						// 有多个目的地时转发消息的副本
						if(needCopy){
							message = message.clone();
							message.setUid(Uuid.create());
							message.setCustomizedProperty("JMSMessageID", "ID:" +message.getUid().toString());
						}
						message
								.setPriority(this.rPool
										.getMsgPriority());
						// 设置Dest和目的路由
						message.setDestination(dstPool);
						message.setDestRouter(dstRouter);
						// 转发消息
						this.forwardMessage(localQueue, message);
					} else {
						throw new FileTransportException(
								"No forward queue for router:" + dstRouter);
					}
				} catch (Exception e) {
					// 如果转发失败则回退分派历史
					historyMgr.updateDispatchHistory(dest,
							dispatchMsgIndex, false);
					// This path rolls the history back and returns false instead of throwing.
					log.warning("Error occured when forwarding file message to:"
							+ (localQueue != null ? localQueue.getQueueName() : dstRouter), e);
					return success;
				}
			} else {
				// 如果是本地路由的通道则放入目的监控池中
				// FIXME 本地发送时没有进行事务处理
				FilePool filePool = ftService.getFilePool(dstPool);
				if (filePool == null) {
					throw new FileTransportException(
							"Failed to found the file pool:" + dstPool);
				} else {
					// A local insert failure, or a missing pool, reaches the outer catch, which
					// rolls back and rethrows.
					filePool.insertMessage(message);
				}
			}

			int dispatchSize;
			try {
				// The result is taken as the count dispatched to dest. Example: with 100 total
				// messages, 1 fires the start event and 100 fires the end event.
				dispatchSize = historyMgr
						.updateDispatchHistory(
								dest, dispatchMsgIndex,
								true);
				success = true;
			} catch (FileTransportException e) {
				// 如果报异常则本次分派没有成功
				log.error("Error occured when updating dispatch history", e);
				// 必须上报
				throw e;
			}
			// 第一条消息分派到该目的地时发出开始通知
			if (dispatchSize == 1) {
				this.fireFileDispatchStart(dstRouter, dstPool);
			}
			// 如果对该目的地分派完毕则发出结束通知
			if (dispatchSize == info.getTotalMsgNum()) {
				this.fireFileDispatchEnd(dstRouter,
						dstPool);
				// 如果本文件的全部消息都已分派给所有目的地则清理本单元
				if (this.historyMgr.isDispatchAll() && this.running) {
					synchronized (this) {
						if (this.running) {
							this.clean();
						}
					}
				}
			}
		} catch (Exception e) {
			// 任何报异常的行为都要修改分派历史
			historyMgr.updateDispatchHistory(dest, dispatchMsgIndex,
					false);
			// This also catches the rethrown history-update failure, rolling that index back
			// before wrapping it.
			throw new FileTransportException(
					"Error occured when forwarding file message", e);
		}
		return success;
	}

	
	
}
