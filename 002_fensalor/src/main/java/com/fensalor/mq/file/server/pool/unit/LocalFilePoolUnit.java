/*
 * Hands one file's messages to local consumers that register through listenMessage. Each
 * registration becomes an AsyncMessageListener in a FIFO list guarded by deliveryLock.
 * insertMessage and listenMessage both call deliverMessages, which either submits this unit to the
 * server thread pool or, when a delivery thread is already looping, sets deliverNow and wakes it.
 * run repeats deliverForMessageListeners, which gives each waiting listener the next cached
 * message its clientId has not yet had, records success or rollback in the dispatch history, and
 * puts listeners with nothing to receive back at the end. Each listener is one-shot: the first of
 * message, exception, timeout or cancel marks it cancelled, and any later call does nothing.
 */
package com.fensalor.mq.file.server.pool.unit;

import com.fensalor.mq.file.server.FileTransportException;
import com.fensalor.mq.file.server.history.NonPersistenceDispatchHistoryManager;
import com.fensalor.mq.file.server.pool.LocalFilePool;
import com.fensalor.mq.file.server.store.FilePoolUnitStore;
import com.fensalor.mq.message.ListenerCancelledEventHandler;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.ListenerCancelledException;
import com.fensalor.mq.queue.ListenerHandle;
import com.fensalor.mq.queue.MessageQueueListener;
import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**发送本地文件的type之一。发送到本地、onMessage*/
public class LocalFilePoolUnit extends FilePoolUnit implements Runnable {
	private LocalFilePool lPool;
	private final ScheduledExecutorService scheduler;

	public LocalFilePoolUnit(String fileUuid, FilePoolUnitStore store,
			LocalFilePool lPool) {
		super(fileUuid, store, lPool);
		this.lPool = lPool;
		// The scheduler is only used to fire listener timeouts.
		scheduler = server.getScheduledExecutor();
	}

	public int getReceiveTimes(){
		return lPool.getReceiveTimes();
	}

	public LocalFilePool getFilePool() {
		return lPool;
	}

	/**启动方法，为此lPoolUnit建立message listener的list，建立先接收history管理器，开启其管理方法*/
	public synchronized void start() throws FileTransportException {
		try {
			if (this.running) {
				return;
			}
			running = true;
			super.start();
			// The dispatch history manager is given the unit directory and this unit, then started
			// together with the accept history.
			NonPersistenceDispatchHistoryManager historyMgr = new NonPersistenceDispatchHistoryManager(
					dir, this);
			this.historyMgr.setDispatchHistoryManager(historyMgr);
			this.historyMgr.start();
			// The listener list is created only here; checkState in listenMessage refuses
			// registrations until start has set running.
			listeners = Utils.newLinkedList();
			
		}  catch (Exception e) {
			log.error(String.format(
					"Error occured when starting file pool unit:%s %s",
					lPool.getPoolName(), getUuid()), e);
			throw new FileTransportException(String.format(
					"Error occured when starting file pool unit:%s %s",
					lPool.getPoolName(), getUuid()));
		}
	}
	/**文件池要求删除且所有消息都已分派时，删除本单元*/
	public void clean() throws FileTransportException{
		// Deletion needs both the pool's delete flag and every message to be dispatched.
		if(lPool.isDelete()&&isDispatchAll()){
			lPool.deleteUnit(getUuid());
		}
	}

	public void insertMessage(WireMessage message)throws FileTransportException {
		// Delivery is triggered after every insert, including a duplicate that the base class
		// skipped.
		super.insertMessage(message);

		deliverMessages();
	}

	/**停止单元，通知所有等待中的listener*/
	public synchronized void stop() throws FileTransportException {
		try {
			if (!running) {
				return;
			}
			List<AsyncMessageListener> copy = null;
			// The notify wakes a thread waiting in waitForNextDelivery; without deliverNow it ends
			// its loop. Listeners are copied and cleared under the lock but notified outside it,
			// so their callbacks do not run while deliveryLock is held.
			synchronized (deliveryLock) {			
				if (delivering)
					deliveryLock.notify();
				copy = new ArrayList<AsyncMessageListener>(listeners);
				listeners.clear();
			}

			// onException does nothing for a listener that has already been resolved.
			for (AsyncMessageListener listener : copy) {
				listener.onException(new FileTransportException("file store : "
						+ getUuid() + " stopped"));
			}
			super.stop();
			// running is cleared only after super.stop succeeds; any failure is logged at debug
			// level and not rethrown.
			this.running = false;
		} catch (Exception e) {
			log.debug(String.format("Error occured when stopping file pool unit:%s %s",
					lPool.getPoolName(), getUuid()),e );
		}
	}

	/**建立一个asynclistener加入到listener，
	 * 若deliver本文件消息的线程未开则开启此线程*/
	public ListenerHandle listenMessage(MessageQueueListener listener,
			String clientId, long startTime, long timeout)
			throws FileTransportException {

		checkState();

		AsyncMessageListener asyncListener = new AsyncMessageListener(listener,
				clientId, startTime, timeout);
		// 有超时时间时安排超时通知
		if (timeout > 0) {
			// The timeout task calls asyncListener.run after the given milliseconds. A timeout of
			// 0 or less schedules nothing, but the sweep at the end of deliverForMessageListeners
			// still times out a listener with timeout 0 on its first pass.
			asyncListener.setFuture(scheduler.schedule(asyncListener, timeout,
					TimeUnit.MILLISECONDS));
		}

		synchronized (deliveryLock) {
			// Queuing and triggering under one lock keeps a delivery thread from finishing and
			// clearing delivering in between.
			listeners.addLast(asyncListener);

			deliverMessages();
		}
		return asyncListener;

	}
	/**若未在发消息，则给线程池发出一个deliver此单元的消息，
	 * 若正在发消息则唤醒此线程看是否有新增任务*/
	private void deliverMessages() {
		synchronized (deliveryLock) {
			// delivering stays true while a thread owns the run loop and is cleared only in
			// waitForNextDelivery under this same lock, so at most one delivery thread runs per
			// unit.
			if (!delivering) {
				delivering = true;
				server.getThreadPool().run(this);
			} else {
				// deliverNow makes the running thread loop again even if this notify arrives while
				// it is busy delivering rather than waiting.
				deliverNow = true;
				deliveryLock.notify();
			}
		}

	}
	/**发送文件的线程，发完所有文件后调用waitfornextdelivery等待下次新增delivery任务*/
	public void run() {
		Thread.currentThread().setName(
				"FilePoolDelivery: " + getFileName());
		do {
				deliverForMessageListeners();
		} while (waitForNextDelivery());
	}

	/**等待下次任务直到被唤醒或不在运行或超时，若超时则说明已经发完*/
	private boolean waitForNextDelivery() {
		synchronized (deliveryLock) {
			// Waits up to 200 ms for a new request; an interrupt simply ends the wait.
			if (running && !deliverNow) {
				try {
					deliveryLock.wait(200); // Just in case :)
				} catch (InterruptedException x) {
				}
			}

			// Example: an insert 50 ms into the wait sets deliverNow and the loop runs again; 200
			// ms with no request ends the thread, and clearing delivering here makes the next
			// deliverMessages submit a fresh one.
			if (!running || !deliverNow) {
				delivering = false; // We do it here so that everything
				return false; // done with deliveryLock held.
			}
			deliverNow = false;
			return true;
		}
	}

	private void removeMessageListener(AsyncMessageListener listener) {
		synchronized (deliveryLock) {
			listeners.remove(listener);
		}
	}

	/** For message listeners which require an asynchronous handoff. */
	final class AsyncMessageListener implements Runnable, ListenerHandle {
		MessageQueueListener listener;
		String clientId;
		final long startTime;
		final long timeout; // Milliseconds.
		private volatile boolean cancelled = false;
		private AtomicReference<ScheduledFuture<?>> futureRef = new AtomicReference<ScheduledFuture<?>>();

		AsyncMessageListener(MessageQueueListener listener, String clientId,
				long startTime, long timeout) {

			this.listener = listener;
			this.clientId = clientId;
			this.startTime = startTime;
			this.timeout = timeout;
		}

		/**
		 * A listener that has already been resolved does not store the future.
		 */
		void setFuture(ScheduledFuture<?> future) {
			synchronized (this) {
				if (cancelled)
					return;
				futureRef.set(future);
			}
		}

		/**
		 * cancel(true) stops a pending timeout task so it cannot fire after another outcome.
		 */
		private void cleanup() {
			ScheduledFuture<?> future = futureRef.get();
			if (future != null) {
				future.cancel(true);
			}
		}

		// Called when the timeout associated with this listener expires.
		public void run() {
			synchronized (this) {
				if (cancelled) {
					return;
				}
				cancelled = true;
			}
			// The timeout path removes the listener from the queue itself; the end-of-delivery
			// sweep removes listeners before calling onTimeout.
			removeMessageListener(this);
			listener.onTimeout();
		}

		// Cancel a pending request. Returns false if it cannot be cancelled
		// or if the listener has already been notified or cancelled.
		public boolean cancel() {
			synchronized (this) {
				if (cancelled) {
					return false;
				}
				cancelled = true;
			}
			removeMessageListener(this);
			// A cancelled listener is told through onException with a ListenerCancelledException,
			// then its timeout task is cancelled.
			listener.onException(new ListenerCancelledException(
					"listener cancelled"));
			cleanup();
			return true;
		}

		public boolean cancelled() {
			return cancelled;
		}

		/**
		 * Returns false when the listener was already resolved or when its callback throws; the
		 * delivery loop then rolls back the dispatch history for that message. A throwing listener
		 * stays marked cancelled.
		 */
		public boolean onMessage(WireMessage message) {
			synchronized (this) {
				if (cancelled) {
					return false;
				}
				cancelled = true;
			}
			try {
				listener.onMessage(message);
				cleanup();
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		public void onException(FileTransportException e) {
			synchronized (this) {
				if (cancelled) {
					return;
				}
				cancelled = true;
			}
			listener.onException(e);
			cleanup();
		}

		public void onTimeout() {
			synchronized (this) {
				if (cancelled) {
					return;
				}
				cancelled = true;
			}
			listener.onTimeout();
			cleanup();
		}

		public void setEventHandler(ListenerCancelledEventHandler handler) {

		}
	}

	/**
	 * listeners, delivering and deliverNow are all guarded by deliveryLock.
	 */
	private LinkedList<AsyncMessageListener> listeners ;
	private boolean delivering = false;
	private boolean deliverNow = false;
	private final Object deliveryLock = new Object();
	/**
	 * Wherever both locks are held, lock is taken before deliveryLock, and that order must be
	 * kept.
	 */
	private final Object lock = new Object();
	/**为等待中的listener逐个分派消息，最后通知已超时的listener*/
	// Check for legacy message listeners or newly enabled listeners (async msg
	// delivery).
	private void deliverForMessageListeners() {
		// Collects listeners to requeue: those with nothing left to dispatch and those for which
		// getMessage returned null. It is emptied at the exit point and then reused for the
		// timeout sweep.
		LinkedList<AsyncMessageListener> deferred = new LinkedList<AsyncMessageListener>();
		while (true) {
			AsyncMessageListener listener = null;
			WireMessage message = null;
			FileTransportException exception = null;

			synchronized (lock) {
				synchronized (deliveryLock) {
					// The loop ends once the list is empty; deferred listeners sit outside it
					// until here, so each pass visits every queued listener at most once.
					if (!running || listeners.isEmpty()) {
						listeners.addAll(deferred);
						deferred.clear();
						break;
					}
					listener = listeners.removeFirst();
					// A listener with nothing left for its clientId is parked, not dropped.
					if (!historyMgr.hasMessage2Dispatch(listener.clientId)) {
						deferred.addLast(listener);
						continue;
					}
					// Cancelled listeners are dropped, since they were removed and are not added
					// back.
					if (listener.cancelled()) {
						continue;
					}
				}
			} // Exit subsection with BOTH locks.

			try {	
				// Called outside both locks; null with no exception means nothing could be taken
				// for this client.
				message = getMessage(listener.clientId);//返回null就不再等待，
			}  catch (FileTransportException e) {
				exception = e;
			} catch (Exception e) {
				exception = new FileTransportException(e.getMessage());
				exception.initCause(e);
			}

			try {
				if (message != null) {
					int msgSeq = -1;
					msgSeq = message
							.getCustomizedProperty("file:msg_seq",
									Integer.class);
					
					// A result of 1 is taken as the first message dispatched to this client and
					// fires the dispatch-start event, which does nothing by default.
					if (listener.onMessage(message)) {
						// Log the message received in the current
						// transaction

						int result = historyMgr.updateDispatchHistory(
								listener.clientId, msgSeq, true);
						if (result == 1) {
							fireFileDispatchStart(
									"jms:fensalor_client",
									listener.clientId);
						}

					} else {
						// A refused message is rolled back under both locks in the usual order, so
						// it can be offered again.
						synchronized (lock) {
							synchronized (deliveryLock) {
								historyMgr.updateDispatchHistory(
										listener.clientId, msgSeq, false);
							}
						}
					}
				} else if (exception != null) {
					// An exception ends this listener, which is not requeued.
					listener.onException(exception);
				} else {
					deferred.addLast(listener);
				}
			} catch (Throwable tex) {
				log.error("Error ocurred when delivering file: "
								+ getFileName(), tex);
			}
		}

		// Time out the listeners whose timeout has expired.
		synchronized (deliveryLock) {
			long middle = System.currentTimeMillis();
			for (Iterator<AsyncMessageListener> it = listeners.iterator(); it
					.hasNext();) {
				AsyncMessageListener lx = it.next();
				// Example: startTime 1000, timeout 500, checked at 1600 gives 500 <= 600, so the
				// listener times out. A negative timeout never does.
				if (0 <= lx.timeout && lx.timeout <= middle - lx.startTime) {
					deferred.add(lx);
					it.remove();
				}
			}
		}
		// deferred now holds only the timed-out listeners; they are notified outside the lock.
		for (AsyncMessageListener listener : deferred) {
			listener.onTimeout();
			
		}
	}
	/**取得需要deliver的消息 针对特殊的clientid*/
	private WireMessage getMessage(String clientId) throws FileTransportException {

		int dispatchIndex = historyMgr.nextMessageIndex2Dispatch(clientId);
		// 没有可以分派的消息
		if (dispatchIndex == -1) {
			return null;
		}
		// On a cache miss, the history for that index is rolled back and null is returned, so the
		// listener waits in deferred.
		WireMessage message = cache.get(dispatchIndex);

		if (message != null) {
			// Each returned message gets a fresh MessageHandle stamped with the current time.
			message.setMessageHandle(new MessageHandle(message, System
					.currentTimeMillis()));
			return message;
		}

		synchronized (lock) {
			synchronized (deliveryLock) {
				historyMgr.updateDispatchHistory(clientId, dispatchIndex, false);
			}
		}
		return null;

	}

	public WireMessage getMessageNoWait(String clientId) throws FileTransportException {
		// Always returns null.
		return null;
	}

}
