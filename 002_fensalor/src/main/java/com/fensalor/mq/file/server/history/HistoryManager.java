/*
 * Combines the accept history of a file with a DispatchHistoryManager to choose the next message
 * to send to a target. The accept history holds one bit per received message; the manager holds
 * per-target dispatch bits. setDispatchHistoryManager and setAcceptHistory must be called before
 * the query methods, since neither field has a default. Most methods synchronize on this object,
 * while the delegate keeps its own locks. Errors from a stopped delegate are logged at debug level
 * and are read as "nothing to dispatch".
 */
package com.fensalor.mq.file.server.history;

import com.fensalor.logging.Logger;
import com.fensalor.mq.config.file.FilePoolForwardDestination;
import com.fensalor.mq.file.server.AlreadyStoppedException;
import com.fensalor.mq.file.server.FileTransportException;
import com.fensalor.util.FixedBitSet;

public class HistoryManager {
	private FixedBitSet acceptHistory;
	private DispatchHistoryManager dispatchMgr;

	private Logger log;

	public HistoryManager(Logger log) {
		this.log = log;
	}

	public void setDispatchHistoryManager(DispatchHistoryManager dispatchMgr) {
		this.dispatchMgr = dispatchMgr;
	}

	public synchronized boolean isDispatchAll(String id) throws FileTransportException {
		return dispatchMgr.isDispatchAll(id);
	}

	public boolean addDispatchHistory(String id, FixedBitSet set) throws FileTransportException {
		return dispatchMgr.addDispatchHistory(id, set);
	}

	public synchronized void setAcceptHistory(FixedBitSet acceptHistory) {
		this.acceptHistory = acceptHistory;
	}

	/**
	 * Returns true only when every bit is set. For example, with size 4 and bits 0, 1 and 2 set,
	 * it returns false until bit 3 is set; clearing a bit makes it false again.
	 */
	public synchronized boolean updateAcceptHistory(int messageIdx, boolean isAccept) throws FileTransportException {
		acceptHistory.set(messageIdx, isAccept);
		return (acceptHistory.cardinality() == acceptHistory.size());
	}

	public synchronized int updateDispatchHistory(String id, int messageIdx, boolean isDispatch)
			throws FileTransportException {
		return dispatchMgr.updateDispatchHistory(id, messageIdx, isDispatch);
	}

	public synchronized boolean isMessageAccepted(int idx) {
		return acceptHistory.get(idx);
	}

	public synchronized boolean hasMessage2Dispatch(String id) {
		boolean ret = false;
		try {
			/*
			 * 通过dispatchHistory和acceptHistory获取到需要分发的message
			 * 需要保证获取dispatchHistory的顺序必须在acceptHistory之前
			 */
			FixedBitSet temp = dispatchMgr.getDispatchHistory(id).clone();

			// The clone keeps xor from changing the delegate's set. XOR marks every index where
			// dispatch and accept differ; when the dispatched bits are a subset of the accepted
			// ones, these are exactly the accepted messages not yet dispatched. For example,
			// accepted {0,1,2} xor dispatched {0} gives {1,2}.
			temp.xor(acceptHistory);

			if (temp.nextSetBit(0) != -1) {
				ret = true;
			}
		} catch (AlreadyStoppedException e) {
			log.debug("dispatch history manager has stoped", e);
		} catch (FileTransportException e) {
			log.error("Error occured when getting dispatch history", e);
		}

		return ret;
	}

	/**
	 * 从{@link HistoryManager}查看如果获取需要发送的消息。
	 * 
	 * @return 如果没有要发送的消息，则返回-1。
	 */
	public synchronized int nextMessageIndex2Dispatch(String id) {
		int ret = -1;

		// Before setAcceptHistory nothing can be dispatched, so -1 is returned without touching
		// the delegate.
		if (acceptHistory == null) {
			return ret;
		}

		try {
			// A target whose set is already full is skipped without reading its bits.
			if (!isDispatchAll(id)) {
				FixedBitSet dispatchHistory = dispatchMgr.getDispatchHistory(id);

				/*
				 * 通过dispatchHistory和acceptHistory获取到需要分发的message
				 * 
				 * 需要保证获取dispatchHistory的顺序必须在acceptHistory之前
				 */
				FixedBitSet temp = dispatchHistory.clone();

				temp.xor(acceptHistory);

				// nextSetBit(0) picks the lowest index, so messages are handed out in index order:
				// accepted {0,1,2} with dispatched {0} yields 1.
				ret = temp.nextSetBit(0);

				if (ret != -1) {
					// The bit is set on the set returned by getDispatchHistory, which in both
					// implementations here is the temp set. The next call therefore moves on to
					// index 2 before updateDispatchHistory has confirmed index 1.
					dispatchHistory.set(ret);
				}
			}
		} catch (AlreadyStoppedException e) {
			log.debug("dispatch history manager has stoped", e);
		} catch (FileTransportException e) {
			log.error("Error occured when getting dispatch history", e);
		}

		return ret;
	}

	/**
	 * Builds the id as local pool, "$", target pool, "@", target router. For example, pool A
	 * forwarding to pool B on router R gives "A$B@R". The persistent manager uses this id as the
	 * stem of its file name.
	 */
	public static String createPersistenceId(FilePoolForwardDestination dest, String poolName) {
		StringBuilder b = new StringBuilder();

		b.append(poolName);
		b.append("$");
		b.append(dest.getPoolName());
		b.append("@");
		b.append(dest.getRouterName());
		return b.toString();
	}

	public synchronized void stop() {
		dispatchMgr.stop();
	}

	public synchronized void start() throws FileTransportException {
		dispatchMgr.start();
	}

	public synchronized FixedBitSet getAcceptHistory() {
		return acceptHistory;
	}

	public boolean isDispatchHistoryContains(String id) {
		return dispatchMgr.isDispatchHistoryContains(id);
	}

	public boolean isDispatchAll() {
		return dispatchMgr.isDispatchAll();
	}

	public synchronized void markDispatchedOver(String id) {
	}
}
