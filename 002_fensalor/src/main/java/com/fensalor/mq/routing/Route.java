/*
 * Keeps, for one destination router, the routing connections that reach it, ordered by each
 * connection's smallest hop count, and forwards messages from that destination's forward queue
 * over them. Connections and hop counts change under lock, and adding one starts a queue listener
 * when the forwarder counter is zero. Each listener takes one message in a local transaction and
 * forwardMessage picks a connection. After delivery the transaction is committed; after a failure
 * it is rolled back or committed as a discard. A listener re-registers after its message unless no
 * route was found.
 */
package com.fensalor.mq.routing;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.MessageQueueListener;
import com.fensalor.mq.queue.QueueStoppedException;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.transaction.TransactionId;
import com.fensalor.mq.transport.RoutingOperation;
import com.fensalor.mq.util.MessageUtils;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.util.Sequence;
import com.fensalor.util.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * this class represent the route to a destination, it maintains the shortest
 * path to the destination.
 * 
 */
public class Route {

	private final RoutingManager routingMgr;
	private final Logger log;
	private final String destination;
	/**
	 * Sorted ascending by Entry.minHopCount and guarded by lock.
	 */
	private final Sequence<Entry> entries = new Sequence<Entry>();
	/**
	 * When true, losing the last connection does not remove the route from the manager.
	 */
	private boolean retained = false;
	private final Object lock = new Object();
	private final MQServer server;
	/**
	 * Null when the server's forwarder number is zero or less; then forwarding has no permit
	 * limit.
	 */
	private Semaphore forwardSemphore;
	private final Object forwardQueueLock = new Object();
	/**
	 * Counts listeners registered on the forward queue whose callback has not yet run.
	 */
	private final AtomicInteger forwarder = new AtomicInteger(0);

	Route(RoutingManager routingMgr, String destination) {
		this.routingMgr = routingMgr;
		this.log = routingMgr.getLogger();
		this.destination = destination;
		this.server = MQServer.getInstance();
		int forwarderNum = server.getMessageForwarderNum();
		if (forwarderNum > 0)
			forwardSemphore = new Semaphore(forwarderNum);
	}

	public int getForwarders() {
		return forwarder.get();
	}

	public String getDestination() {
		return destination;
	}

	public boolean isRetained() {
		return retained;
	}

	public void setRetained(boolean retained) {
		this.retained = retained;
	}

	void startForwarder() {
		Object target = null;
		LocalQueue forwardQueue;
		// If the forward queue cannot be obtained, the failure is only logged and no listener is
		// added.
		try {
			forwardQueue = routingMgr.getOrCreateForwardQueue(destination);
		} catch (Exception e) {
			log.error("Faield to start forward queue", e);
			return;
		}

		if (forwarder.get() == 0)
			addLocalTXMessageForwardListener(forwardQueue);
	}

	void stopForwarder() {
		// A retained route stays registered with the manager even with no connections.
		if (!retained) {
			routingMgr.removeRoute(this);
		}
	}

	void addConnection(RoutingConnection connection, int hopCount) {
		synchronized (lock) {
			// An existing entry is unlinked before its hop count is added and then re-inserted,
			// since a lower count can move it in the sorted sequence. The forwarder is started
			// afterward, outside the lock.
			Entry entry = getEntry(connection);
			if (entry == null)
				entry = new Entry(connection);
			else
				removeEntry(entry);

			entry.addHopCount(hopCount);
			addEntry(entry);
		}

		startForwarder();
	}

	private boolean removeConnectionEntry(RoutingConnection connection) {
		synchronized (lock) {
			Entry entry = getEntry(connection);
			if (entry != null) {
				removeEntry(entry);
			}
			return entries.isEmpty();
		}
	}

	void removeConnection(RoutingConnection connection) {
		if (removeConnectionEntry(connection))
			stopForwarder();
	}

	private boolean removeConnectionEntry(RoutingConnection connection,
			int hopCount) {
		synchronized (lock) {
			Entry entry = getEntry(connection);
			// The entry is taken out, loses one hop count, and is re-inserted at its new position
			// unless that was its last count. Returning true when no entries remain makes the
			// caller stop the forwarder.
			if (entry != null) {
				removeEntry(entry);
				if (!entry.removeHopCount(hopCount)) {
					addEntry(entry);
				}
			}

			return entries.isEmpty();
		}
	}

	void removeConnection(RoutingConnection connection, int hopCount) {
		if (removeConnectionEntry(connection, hopCount))
			stopForwarder();
	}

	private Entry getEntry(RoutingConnection connection) {
		Entry entry = entries.first();
		while (entry != null) {
			// Matches by identity, not equals.
			if (entry.getConnection() == connection)
				return entry;
			entry = entry.next();
		}
		return null;
	}

	private void addEntry(Entry entry) {
		Entry requestEntry = entries.first();
		while (requestEntry != null) {
			// Inserts before the first entry with a strictly larger minimum, so equal minimums
			// keep arrival order. With minimums 1,3,3, a new 2 goes before the first 3 and a new 3
			// is appended.
			if (requestEntry.getMinHopCount() > entry.getMinHopCount()) {
				requestEntry.prepend(entry);
				return;
			}
			requestEntry = requestEntry.next();
		}

		entries.addLast(entry);
	}

	private void removeEntry(Entry entry) {
		entry.remove();
	}

	<T extends RoutingOperation> T routeRequest(T operation)throws MessageQueueException {
		// Takes the first connection in sorted order whose router is not in the operation's hops,
		// which is the lowest-minimum usable one. The request is sent after the lock is released.
		RoutingConnection routeConn = null;

		synchronized (lock) {
			Entry entry = entries.first();
			while (entry != null) {
				RoutingConnection conn = entry.getConnection();
				if (!operation.containsHop(conn.getRouterName())) {
					routeConn = conn;
					break;
				}
				entry = entry.next();
			}
		}

		if (routeConn == null) {
			if (log.isLoggable(Level2.DEBUG))
				log.debug("No route to destination: "+ operation.getDestination());
			throw new NoRouteToDestinationException("No route to destination: "+ operation.getDestination());
		}

		return routeConn.request(operation);
	}

	private RoutingConnection findRoute(WireMessage message) {
		synchronized (lock) {
			boolean found = false;
			RoutingConnection routeConn = null;
			int minHopCount = Integer.MAX_VALUE;
			Entry entry = entries.first();

			// 寻找最近的可用路由器
			while (entry != null) {
				RoutingConnection conn = entry.getConnection();
				if (!message.containsHop(conn.getRouterName())) {
					if (entry.minHopCount < minHopCount) {
						found = true;
						minHopCount = entry.minHopCount;
						routeConn = conn;
					}
				}
				entry = entry.next();
			}

			// If every router was already visited but connections exist, the hop list is cleared,
			// the track is tagged, and the first (lowest-minimum) connection is used, so the
			// message is sent again. Null comes back only when there are no entries.
			if (!found && !entries.isEmpty()) {
				if (log.isLoggable(Level2.DEBUG)) {
					log.debug("No route to "+ message.getDestRouter() + ".HopList:"+ StringUtils.converList2String(Arrays.asList(message.getHopArray()),";",false));
				}
				message.clearHopList();
				String routingTrack = message.getRoutingTrack();
				if (routingTrack != null) {
					message.setRoutingTrack(routingTrack + "<reforward>");// add
																			// re
																			// forward
																			// tag
				}
				found = true;
				entry = entries.first();
				if (entry != null) {
					routeConn = entry.getConnection();
				}
			}

			if (routeConn != null)
				return routeConn;

			return null;
		}
	}

	private void addLocalTXMessageForwardListener(MessageQueue forwardQueue) {
		// A stopped queue is logged at info level and other failures as errors; in both cases no
		// listener is registered.
		synchronized (forwardQueueLock) {
			try {
				new LocalTxMessageForwarder(forwardQueue).listen();
			} catch (QueueStoppedException e) {
				log.info("Queue has stoped when add forward listener:" + forwardQueue.getQueueName());
			} catch (Exception e) {
				log.error("Faield to start listener of forward queue:" + forwardQueue.getQueueName(),e);
			}
		}
	}

	private void rollbackLocalTxn(MessageQueue forwardQueue, TransactionId txid) {
		try {
			forwardQueue.rollback(txid);
		} catch (Exception e) {
			log.warning("Failed to rollback forward message.", e);
		}
	}

	/**
	 * 
	 * @param forwardQueue
	 * @param txid
	 * @param message
	 * @return 如果此方法返回TRUE，则需要重新注册监听器，如果返回false，表示没有可用的路由
	 */
	boolean forwardMessage(MessageQueue forwardQueue, TransactionId txid,WireMessage message) {
		String routingTrack = message.getRoutingTrack();
		String localRouter = routingMgr.getLocalRouter();
		String destRouter = message.getDestRouter();
		if (!destination.equals(destRouter))
			log.fatal("Route error.");

		// The local router is appended to the hop list and to the routing track with "/" between
		// names. A null track stays null and an empty one becomes just the local name.
		message.addHop(localRouter);
		if (routingTrack != null) {
			if (routingTrack.length() == 0)
				message.setRoutingTrack(localRouter);
			else
				message.setRoutingTrack(routingTrack + "/" + localRouter);
		}

		String messageDest = message.getDestination();
		boolean containsDest = false;
		// Null or system-prefixed destinations, and those registered as routing destinations by
		// name or by name@router, are never forwarded directly.
		if (messageDest == null || messageDest.startsWith("SYSTEM.")
				|| messageDest.startsWith("__Fensalor.")) {
			containsDest = true;
		} else {
			boolean isRoutDestination = server.containsRoutingDestination(messageDest);
			boolean isRemoteDestination = server.containsRoutingDestination(messageDest + "@" + destRouter);
			containsDest = isRoutDestination || isRemoteDestination;
		}
			
		// Direct forwarding needs a connection whose router name equals the destination router
		// exactly; otherwise findRoute picks by hop count.
		final boolean forwardDirect = server.isMessageForwardDirect() && !containsDest;
		RoutingConnection routeConn = forwardDirect ? findRouteForForwardDirect(destRouter)
				: findRoute(message);
		// Returning false stops onMessage from registering a new listener.
		if (routeConn == null) {
			/*
			 * 没有可用的路由，发送失败
			 */
			rollbackLocalTxn(forwardQueue, txid);
			return false;
		}

		boolean sendOk = false;
		// Permits limit concurrent hop-count forwards, with the wait capped at 2 seconds. Delivery
		// then runs on the thread pool, and true is returned before it commits. The permit is
		// released only after forwardMessageLocalTxn, including its error sleep, finishes.
		if (!forwardDirect && forwardSemphore != null) {
			try {
				// 控制消息转发速度,消息转发不能长时间阻塞
				sendOk = forwardSemphore.tryAcquire(2, TimeUnit.SECONDS);
				if (sendOk) {
					final RoutingConnection conn = routeConn;
					Runnable forward = new Runnable() {
						@Override
						public void run() {
							try {
								forwardMessageLocalTxn(message, conn,forwardQueue, txid, messageDest,destRouter);
							} finally {
								forwardSemphore.release();
							}
						}
					};
					server.getThreadPool().run(forward);
				}
			} catch (InterruptedException e) {
			}
			// On timeout or interrupt the message goes back to the queue. True is still returned,
			// so the listener re-registers and can take it again.
			if (!sendOk) {
				// 获取permits等待超时或者中断，则回滚
				rollbackLocalTxn(forwardQueue, txid);
				if (log.isLoggable(Level2.DEBUG))
					log.debug(String.format("Failed to acquire permits to %s@%s in time.",
											destination, destRouter));
			}
		} else {
			// Direct forwarding, or no semaphore, delivers on the listener's own thread.
			forwardMessageLocalTxn(message, routeConn, forwardQueue, txid,messageDest, destRouter);
		}
		return true;
	}

	/**
	 * The dequeue is committed only after forward returns. On any exception the message is
	 * discarded by commit or returned by rollback, per a server setting. An exception report is
	 * then sent and the thread sleeps for the error-suspend time in milliseconds.
	 */
	private void forwardMessageLocalTxn(WireMessage message,RoutingConnection routingConnection, MessageQueue forwardQueue,
			TransactionId txid, String messageDest, String destRouter) {
		Exception exception = null;
		try {
			deliver1Phase(message, routingConnection);
			forwardQueue.commit(txid);
			// for statistics
			routingConnection.getRouteStats().addForwardMessageCount(1);
		} catch (RoutingRequestTimeoutException e) {
			log.warning("Forward message request timeout,destination:"+ messageDest + "@" + destRouter, e);
			exception = e;
		} catch (NoRouteToDestinationException e) {
			log.warning("Forward message:no route to the destination:"+ messageDest + "@" + destRouter, e);
			exception = e;
		} catch (Exception e) {
			log.error("Failed to forward message to the destination:"+ messageDest + "@" + destRouter, e);
			exception = e;
		} finally {
			if (exception != null) {
				if (server.isDiscardWhenExcTransmit()) {
					// 丢弃消息
					try {
						forwardQueue.commit(txid);
					} catch (MessageQueueException e) {
						log.warning("Failed to discard message when exc transmit.", e);
					}
				} else {
					rollbackLocalTxn(forwardQueue, txid);
				}

				// 消息异常报告功能
				try {
					MessageUtils.sendExcReportMessage(message, server,forwardQueue.getQueueName(),exception.getMessage());
				} catch (Exception e1) {
					log.warning("Failed to send EXC report message", e1);
				}

				// 错误抑制
				if (routingMgr.getErrorSuspend() > 0) {
					try {
						Thread.sleep(routingMgr.getErrorSuspend());
					} catch (java.lang.InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Matches the next-hop router name exactly and ignores hop counts.
	 */
	private RoutingConnection findRouteForForwardDirect(String destRouter) {
		synchronized (lock) {
			RoutingConnection result = null;
			Entry entry = entries.first();

			while (entry != null) {
				RoutingConnection routingConnection = entry.getConnection();
				if (routingConnection.getRouterName().equals(destRouter)) {
					return routingConnection;
				}
				entry = entry.next();
			}

			return result;
		}
	}

	private void deliver1Phase(WireMessage message,RoutingConnection routingConnection) throws MessageQueueException {
		if (log.isLoggable(Level2.DEBUG))
			log.debug("Forward message to " + getDestination() + " through "+ routingConnection.getRouterName());

		routingConnection.forward(message);
	}

	/**
	 * Wakes any threads waiting on the lock monitor.
	 */
	void connectionReady(RoutingConnection conn) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * One-shot listener that owns the transaction created in listen and handles a single callback.
	 */
	class LocalTxMessageForwarder implements MessageQueueListener {
		private final MessageQueue queue;
		private TransactionId txid;

		LocalTxMessageForwarder(final MessageQueue queue) {
			this.queue = queue;
		}

		public void listen() throws MessageQueueException {
			txid = queue.createTransaction();
			queue.listenMessage(this, txid, null, 0, -1);
			// Incremented only after listenMessage succeeds, so a failed registration leaves the
			// counter unchanged.
			forwarder.incrementAndGet();
		}

		public void onMessage(WireMessage message) {
			assert message != null;
			try {
				if (forwardMessage(queue, txid, message))
					addLocalTXMessageForwardListener(queue);
			} finally {
				forwarder.decrementAndGet();
			}
		}

		/**
		 * Rolls back this listener's transaction without re-registering, so forwarding waits for
		 * the next startForwarder. Queue-stopped errors are not logged.
		 */
		public void onException(Exception e) {
			forwarder.decrementAndGet();
			try {
				queue.rollback(txid);
			} catch (Exception e1) {
			}
			if (!(e instanceof QueueStoppedException)) {
				log.error("Error occurred when receiving message", e);
			}
		}

		public void onTimeout() {
			forwarder.decrementAndGet();
			assert false; // 无timeout
		}

		public int getConsumerId() {
			return 0;
		}

		@Override
		public List<MessageHandle> getRecoveredMsgs() {
			return null;
		}
	}

	static class Entry extends Sequence.Entry<Entry> {
		RoutingConnection connection;
		/**
		 * One value per addHopCount call, so duplicates are kept.
		 */
		List<Integer> hopCounts = Utils.newList();
		/**
		 * Integer.MAX_VALUE while no hop counts are held.
		 */
		int minHopCount = Integer.MAX_VALUE;

		Entry(RoutingConnection connection) {
			this.connection = connection;
		}

		RoutingConnection getConnection() {
			return connection;
		}

		void addHopCount(int hopCount) {
			hopCounts.add(hopCount);
			if (hopCount < minHopCount)
				minHopCount = hopCount;
		}

		/**
		 * Removes one occurrence and recomputes the minimum only if the removed value equalled it.
		 * With [2,4,2], removing 2 leaves [4,2] and the minimum stays 2. Returns true when none
		 * remain.
		 */
		boolean removeHopCount(int hopCount) {
			hopCounts.remove(Integer.valueOf(hopCount));
			if (hopCount == minHopCount) {
				// recompute the minimum from the remaining hop counts
				minHopCount = Integer.MAX_VALUE;
				for (int i = 0; i < hopCounts.size(); i++) {
					int ln = hopCounts.get(i);
					if (ln < minHopCount) {
						minHopCount = ln;
					}
				}
			}
			return hopCounts.size() == 0;
		}

		int getMinHopCount() {
			return minHopCount;
		}
	}

	@Override
	public String toString() {
		return destination;
	}
}
