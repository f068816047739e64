/*
 * Keeps dispatch bit sets in memory for one local pool unit. Only a per-target count of dispatched
 * messages is written, to a file named after the unit's uuid. start loads those counts back into
 * the unit's stats but does not rebuild the bit sets. stop saves the counts and drops all state.
 * addDispatchHistory admits a new target only while fewer than getReceiveTimes() targets have
 * counts. isDispatchAll() reports completion once that many targets have a count equal to the
 * file's total message count.
 */
package com.fensalor.mq.file.server.history;

import com.fensalor.mq.file.server.AlreadyStoppedException;
import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.file.server.FileTransportException;
import com.fensalor.mq.file.server.pool.unit.LocalFilePoolUnit;
import com.fensalor.mq.file.server.stats.FilePoolUnitStats;
import com.fensalor.util.FileUtil;
import com.fensalor.util.FixedBitSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NonPersistenceDispatchHistoryManager implements DispatchHistoryManager {

	private volatile boolean running = false;

	/**
	 * Bit sets per target id; a new empty map is created on every start.
	 */
	private Map<String, DispatchHistory> history;

	/**
	 * Dispatched-message count per target id; this map alone is serialized to the store file.
	 */
	private Map<String, Integer> datas;

	/**
	 * Guards the creation of a missing history entry, so two concurrent updates for the same id
	 * create only one entry.
	 */
	private Object lock = new Object();

	private LocalFilePoolUnit unit;

	private File file;

	private FilePoolUnitStats stats;

	public NonPersistenceDispatchHistoryManager(File dir, LocalFilePoolUnit unit) {
		// For example, a unit with uuid U stores its counts in U.dispatch under dir.
		this.file = new File(dir, unit.getUuid() + DispatchHistoryManager.STORE_FILE);

		this.unit = unit;

		this.stats = unit.getStats();
	}

	@Override
	public synchronized void start() throws FileStoreException {
		if (!running) {
			this.history = new ConcurrentHashMap<String, DispatchHistory>();

			initDatas();

			running = true;
		}
	}

	/**
	 * A missing, unreadable or malformed file leaves the counts empty: every exception is
	 * swallowed, and the finally block supplies an empty map.
	 */
	private void initDatas() {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			if (file.exists()) {
				fis = new FileInputStream(file);

				ois = new ObjectInputStream(new BufferedInputStream(fis));

				datas = (Map<String, Integer>) ois.readObject();
			}
		} catch (Exception e) {
			// ignore
		} finally {
			if (datas == null) {
				datas = new ConcurrentHashMap<String, Integer>();
			}

			FileUtil.close(fis);

			FileUtil.close(ois);
		}

		// Each stored count is pushed into the unit's stats, so dispatched counts survive a
		// restart even though the bits do not.
		for (Map.Entry<String, Integer> entry : datas.entrySet()) {
			stats.setDispatchedMessageCount(entry.getKey(), entry.getValue());
		}
	}

	private void saveDatas() throws FileStoreException {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// Serialization holds the map's monitor, and each call rewrites the whole file with
			// the full map.
			synchronized (datas) {
				fos = new FileOutputStream(file);

				oos = new ObjectOutputStream(new BufferedOutputStream(fos));

				oos.writeObject(datas);

				oos.flush();
			}
		} catch (Exception e) {
			throw new FileStoreException("Error occured when saving dispatch data", e);
		} finally {
			FileUtil.close(oos);

			FileUtil.close(fos);
		}
	}

	@Override
	public synchronized void stop() {
		if (running) {
			try {
				// A failed save is ignored, so stop still clears all state and marks the manager
				// stopped.
				saveDatas();
			} catch (FileStoreException e) {
				// ignore
			}

			history.clear();

			datas.clear();
			// isDispatchHistoryContains and isDispatchAll() read datas without checkState, so they
			// need the manager to be running.
			datas = null;
			history = null;

			running = false;
		}
	}

	@Override
	public synchronized boolean addDispatchHistory(String id, FixedBitSet set) throws FileTransportException {
		checkState();

		boolean add = false;

		// A known target is always replaced. A new one is admitted only while fewer than
		// getReceiveTimes() targets have counts. For example, with 2 receive times and ids a and b
		// stored, a third id c returns false.
		if (datas.containsKey(id) || (datas.size() < unit.getReceiveTimes())) {
			history.put(id, new DispatchHistory(id, set));

			// The count starts at the number of bits already set in the supplied set, and every
			// accepted add rewrites the store file.
			datas.put(id, set.cardinality());

			saveDatas();

			add = true;
		}

		return add;
	}

	@Override
	public boolean isDispatchAll(String id) throws FileTransportException {
		checkState();

		DispatchHistory history = this.history.get(id);
		if (history != null) {
			return history.isDispatchAll();
		} else {
			return false;
		}
	}

	@Override
	public FixedBitSet getDispatchHistory(String id) throws FileTransportException {
		checkState();

		// Returns the live temp set, not a copy. The id must have been added or updated first, or
		// history.get returns null.
		return history.get(id).getTempSet();
	}

	@Override
	public int updateDispatchHistory(String id, int messageIdx, boolean isDispatch) throws FileTransportException {
		checkState();

		if (!this.history.containsKey(id)) {
			synchronized (lock) {
				if (!this.history.containsKey(id)) {
					// A new entry covers getTotalMsgNum() messages with no bits set.
					this.history.put(id, new DispatchHistory(id, new FixedBitSet(unit.getTotalMsgNum())));
				}
			}
		}

		DispatchHistory history = this.history.get(id);

		history.updateHistory(messageIdx, isDispatch);

		// The stats counter rises by one on every call, whatever the bit change; datas follows the
		// change in set bits instead. Each update then rewrites the store file.
		stats.addDispatchedMessageCount(id);

		saveDatas();

		return history.cardinality();
	}

	private void checkState() throws AlreadyStoppedException {
		if (!running) {
			throw new AlreadyStoppedException("dispatchHistoryManager has stoped");
		}
	}

	/**
	 * Per-target pair of bit sets. set records confirmed dispatches, while tempSet also receives
	 * the bits HistoryManager reserves through getDispatchHistory. Updates also adjust the outer
	 * count map.
	 */
	private class DispatchHistory {
		private FixedBitSet set;

		private FixedBitSet tempSet;

		private String id;

		DispatchHistory(String id, FixedBitSet set) {
			this.set = set;
			// tempSet starts as a copy, so reservations never touch set.
			this.tempSet = set.clone();
			this.id = id;
		}

		DispatchHistory(String id, int size) {
			this.set = new FixedBitSet(size);
			this.tempSet = new FixedBitSet(size);
			this.id = id;
		}

		synchronized FixedBitSet getSet() {
			return set;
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
			tempSet.set(messageIdx, isDispatch);
			// For example, a count of 3 with cardinality 3 before and 4 after becomes 4; setting a
			// bit that is already set leaves the count unchanged.
			int before = set.cardinality();
			set.set(messageIdx, isDispatch);

			// The count follows the change in set bits, so repeated or clearing updates do not
			// inflate it.
			// An id created by updateDispatchHistory and never added starts from no count.
			int c = datas.getOrDefault(id, 0);
			datas.put(id, c + set.cardinality() - before);
		}
	}

	@Override
	public synchronized boolean isDispatchHistoryContains(String id) {
		// Checks the count map, not the bit sets, so ids restored from the file count as contained
		// before any bit set exists for them.
		return datas.containsKey(id);
	}

	@Override
	public boolean isDispatchAll() {
		int count = 0;
		// With a total of 0, nothing counts as finished.
		int total = unit.getFileInfo().getTotalMsgNum();
		if (total == 0) {
			return false;
		}
		// A target counts as done when its stored count equals the total. For example, total 10,
		// counts {a:10, b:7} and 2 receive times give false.
		for (int dispatched : datas.values()) {
			if (dispatched == total) {
				count++;
			}
		}

		if (count >= unit.getReceiveTimes()) {
			return true;
		}

		return false;
	}
}
