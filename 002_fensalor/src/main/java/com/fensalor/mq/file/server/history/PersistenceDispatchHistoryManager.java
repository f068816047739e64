/*
 * Keeps one dispatch bit set per forward destination of a remote pool unit and writes each changed
 * bit to a file named from the target id, so the state is restored on start. start opens one file
 * per destination of the unit's pool, and ids first seen by updateDispatchHistory get their own
 * files as well. set holds the persisted state, while tempSet also takes reservations handed out
 * through getDispatchHistory. stop closes every file. addDispatchHistory is not supported.
 */
package com.fensalor.mq.file.server.history;

import com.fensalor.mq.config.file.FilePoolForwardDestination;
import com.fensalor.mq.file.server.AlreadyStoppedException;
import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.file.server.FileTransportException;
import com.fensalor.mq.file.server.pool.unit.RemoteFilePoolUnit;
import com.fensalor.mq.file.server.stats.FilePoolUnitStats;
import com.fensalor.util.FileUtil;
import com.fensalor.util.FixedBitSet;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersistenceDispatchHistoryManager implements DispatchHistoryManager {

	/**
	 * Always true here, so a write is never followed by a sync of the file descriptor.
	 */
	private boolean noSync = true;

	private volatile boolean running = false;

	private Map<String, DispatchHistory> history;

	private final Object lock = new Object();

	private RemoteFilePoolUnit unit;

	private File dir;

	private FilePoolUnitStats stats;

	public PersistenceDispatchHistoryManager(File dir, RemoteFilePoolUnit unit) {
		this.dir = dir;

		this.unit = unit;

		this.stats = unit.getStats();
	}

	@Override
	public synchronized void start() throws FileStoreException {
		if (!running) {
			this.history = new ConcurrentHashMap<String, DispatchHistory>();
			for (FilePoolForwardDestination dest : unit.getFilePool().getDestinations()) {
				String id = HistoryManager.createPersistenceId(dest, unit.getFilePool().getPoolName());

				DispatchHistory history = new DispatchHistory(id, unit.getTotalMsgNum());

				this.history.put(id, history);

				// Stats start from the bits restored from disk, for example 5 when five messages
				// were dispatched before a restart.
				stats.setDispatchedMessageCount(id, history.cardinality());
			}

			running = true;
		}
	}

	@Override
	public boolean isDispatchAll(String id) throws FileTransportException {
		checkState();

		// The id must come from start or updateDispatchHistory, or history.get returns null.
		return history.get(id).isDispatchAll();
	}

	@Override
	public synchronized void stop() {
		if (running) {
			for (DispatchHistory e : this.history.values()) {
				// Files are closed before the map is cleared; start then reopens them and rereads
				// their contents.
				e.close();
			}
			this.history.clear();
			running = false;
		}
	}

	/**
	 * 持久化模式下{@link FixedBitSet}在构造的时候完成状态还原，同时这个方法也不能添加{@link FixedBitSet}
	 */
	@Override
	public FixedBitSet getDispatchHistory(String id) throws FileTransportException {
		checkState();

		return history.get(id).getTempSet();
	}

	@Override
	public boolean addDispatchHistory(String id, FixedBitSet set) throws FileStoreException {
		// Always fails: targets come from the pool's destinations at start, not from callers.
		throw new FileStoreException("persistence dispatch history not support this");
	}

	@Override
	public int updateDispatchHistory(String id, int messageIdx, boolean isDispatch) throws FileTransportException {
		checkState();

		if (!this.history.containsKey(id)) {
			synchronized (lock) {
				if (!this.history.containsKey(id)) {
					this.history.put(id, new DispatchHistory(id, unit.getTotalMsgNum()));
				}
			}
		}

		DispatchHistory history = this.history.get(id);

		history.updateHistory(messageIdx, isDispatch);

		// Stats count every call, including calls that change no bit and return early inside
		// updateHistory.
		stats.addDispatchedMessageCount(id);

		return history.cardinality();
	}

	private void checkState() throws AlreadyStoppedException {
		if (!running) {
			throw new AlreadyStoppedException("dispatchHistoryManager has stoped");
		}
	}

	private class DispatchHistory {
		private FixedBitSet set;

		private FixedBitSet tempSet;

		private File file;

		private RandomAccessFile fd;

		/*
		 * 文件名
		 */
		private String id;

		/**
		 * 必须加载{@link #set}的状态
		 */
		DispatchHistory(String id, int size) throws FileStoreException {
			this.id = id;
			try {
				file = new File(dir, id + DispatchHistoryManager.STORE_FILE);

				// Mode "rw" creates the file when it is missing, so on first use the readInt below
				// reaches end of file.
				fd = new RandomAccessFile(file, "rw");

				try {
					// File layout: a 4-byte int holding the number of bits, followed by the bit
					// data from offset 4. The stored size is used instead of the size argument, so
					// an existing file keeps its original length.
					int startAt = fd.readInt();

					set = new FixedBitSet(startAt);

					set.initFromPesistence(fd, 4L);

					tempSet = set.clone();

				} catch (EOFException eof) {
					// Reached when the header cannot be read. Both sets start clear, and the
					// header records size.
					set = new FixedBitSet(size);
					tempSet = new FixedBitSet(size);
					fd.writeInt(size);
					// 强行写掉后续字节达到size的长度
					this.set.pesistence(fd, size - 1, false, 4L, true);
				}
			} catch (Exception e) {
				// Any failure while opening or reading is wrapped, so start fails for the whole
				// unit.
				throw new FileStoreException("error occured when getting history from persistance", e);
			}
		}

		synchronized FixedBitSet getTempSet() {
			return tempSet;
		}

		synchronized boolean isDispatchAll() {
			return set.size() == set.cardinality();
		}

		synchronized int cardinality() {
			return set.cardinality();
		}

		synchronized void updateHistory(int messageIdx, boolean isDispatch) throws FileStoreException {
			// tempSet is updated first, so a reservation is settled even when set already holds
			// the value and nothing is written.
			tempSet.set(messageIdx, isDispatch);

			if (set.get(messageIdx) == isDispatch) {
				return;
			}

			set.set(messageIdx, isDispatch);

			try {
				// Only the changed bit is written, at a position past the 4-byte header.
				set.pesistence(fd, messageIdx, isDispatch, 4L, false);

				// A SyncFailedException from this sync is swallowed and the change is kept.
				if (!noSync) {
					fd.getFD().sync();
				}
			} catch (SyncFailedException e) {
			} catch (IOException e) {
				// After a failed write both sets are rolled back, so memory matches the file, and
				// the caller gets the error.
				tempSet.set(messageIdx, !isDispatch);
				set.set(messageIdx, !isDispatch);

				throw new FileStoreException("error occured when persisting dispatch history " + id, e);
			}
		}

		synchronized void close() {
			FileUtil.close(fd);
		}
	}

	@Override
	public synchronized boolean isDispatchHistoryContains(String id) {
		// Ids are those opened at start or created by updates.
		return history.containsKey(id);
	}

	@Override
	public boolean isDispatchAll() {
		boolean isAll = true;

		// Every target must be complete; with no targets at all, the result is true.
		for (DispatchHistory h : history.values()) {
			if (!h.isDispatchAll()) {
				isAll = false;
				break;
			}
		}

		return isAll;
	}

}
