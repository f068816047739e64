/*
 * Keeps the per-file receive history in a cfg file beside the ".part" file, so an interrupted
 * receive can resume. start() reads any existing history after construction; on a fresh start the
 * receiver supplies a new one with setHistory and writes it with saveHistory. Each written message
 * calls updateHistory, which sets its bit in memory and queues it, and one thread at a time drains
 * the queue into the file. delete() closes and removes the cfg file once the data file is
 * complete.
 */
package com.fensalor.mq.file.client.receive;

import com.fensalor.mq.util.FileUtils;
import com.fensalor.util.FileUtil;
import com.fensalor.util.FixedBitSet;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

class ReceivedHistoryManager {

	private File file;

	private File cfg;

	private RandomAccessFile fd;

	private ReceivedHistory history;

	private boolean isRedeliver;

	private String fileUuid;

	private final Object lock = new Object();

	private AtomicBoolean updating = new AtomicBoolean(false);

	private final Object updatingLock = new Object();

	/**
	 * Bit changes waiting to be written, keyed by sequence number; concurrent, so workers can add
	 * entries while update() removes them.
	 */
	private Map<Integer, Boolean> buffer;

	private volatile boolean fastWrite = true;

	ReceivedHistoryManager(File file, File cfg, String fileUuid)
			throws Exception {
		this.file = file;
		this.cfg = cfg;
		this.fileUuid = fileUuid;
		this.buffer = new ConcurrentHashMap<Integer, Boolean>();
		fd = new RandomAccessFile(cfg, "rw");
	}

	void setFastWrite(boolean flag) {
		this.fastWrite = flag;
	}
	
	/**
	 * The bit is set and queued under the history's monitor. While the set is incomplete, a thread
	 * that loses tryUpdate leaves its change queued for the thread already flushing. The change
	 * that completes the set always flushes. Returns whether every bit is set.
	 */
	boolean updateHistory(int pos, boolean b) throws Exception {
		boolean isReceivedAll = false;
		synchronized (history) {
			history.set(pos, b);
			isReceivedAll = history.isReceivedAll();
			buffer.put(pos, b);
		}

		if (isReceivedAll == false) {
			if (tryUpdate()){
				update();
			}
		} else {
			update();
		}
		
		return isReceivedAll;
	}

	/**
	 * Grants the flushing role to one caller at a time: the flag is checked, then checked and set
	 * again under updatingLock.
	 */
	private boolean tryUpdate() {
		boolean flag = false;
		if (updating.get() == false) {
			synchronized (updatingLock) {
				if (updating.get() == false) {
					updating.set(true);
					flag = true;
				}
			}
		}
		return flag;
	}

	private void releaseUpdate() {
		synchronized (updatingLock) {
			updating.set(false);
		}
	}

	void delete() throws Exception {
		close();
		FileUtils.delete(cfg);
	}

	void close() {
		FileUtil.close(fd);
	}

	/**
	 * Truncates the file, writes the header (bit count as an int, then uuid and client id as UTF
	 * strings), and hands the bit set to its persistence routine at offset HEAD_SIZE.
	 */
	void saveHistory() throws Exception {
		fd.setLength(0);
		fd.writeInt(history.getSize());
		fd.writeUTF(history.getUuid());
		fd.writeUTF(history.getClientId());
		history.getBitSet().pesistence(fd, history.getSize() - 1, false,
				ReceivedHistory.HEAD_SIZE, true);

	}

	/**
	 * Serialized by lock. Writes each queued bit at its position after HEAD_SIZE and removes it,
	 * syncs when fastWrite is false, and clears the updating flag even on failure.
	 */
	private void update() throws Exception {
		synchronized (lock) {
			this.updating.set(true);
			Iterator<Map.Entry<Integer, Boolean>> iter = buffer.entrySet()
					.iterator();
			try {
				while (iter.hasNext()) {
					Map.Entry<Integer, Boolean> entry = iter.next();
					history.pesistence(fd, entry.getKey(), entry.getValue(),
							ReceivedHistory.HEAD_SIZE, false);
					iter.remove();
				}
			} catch (Exception e) {
				throw new Exception("Error occured when persisting history", e);
			} finally {
				if (fastWrite == false) {
					try {
						fd.getFD().sync();
					} catch (Exception e) {
					}
				}
				this.releaseUpdate();
			}
		}
	}

	/**
	 * Resumes only when both files exist, the header reads back and the stored uuid equals this
	 * file's uuid. A different uuid, or an empty or unreadable cfg file, leaves isRedeliver false
	 * and the receiver starts over.
	 */
	void start() {

		if (cfg.exists() && file.exists()) {
			try {
				int size = fd.readInt();
				String fileUuid = fd.readUTF();
				String clientId = fd.readUTF();
				if (!fileUuid.equals(this.fileUuid)) {
					isRedeliver = false;
					return;
				}
				FixedBitSet set = new FixedBitSet(size);
				set.initFromPesistence(fd, ReceivedHistory.HEAD_SIZE);
				history = new ReceivedHistory(set, fileUuid, clientId);
				isRedeliver = true;
			} catch (Exception e) {
				history = null;
				isRedeliver = false;
			}
		} else {
			isRedeliver = false;
		}
	}

	private String getFileUuid() {
		return history != null ? history.getUuid() : null;
	}
	
	String getClientId() {
		return history != null ? history.getClientId() : null;
	}

	boolean isRedeliver() {
		return isRedeliver;
	}

	/**
	 * Ignored on a resume, so the loaded history is kept.
	 */
	void setHistory(ReceivedHistory history) {
		if (this.isRedeliver() == false) {
			this.history = history;
		}
	}

	/**
	 * Returns the raw bit set, or null before a history is set or loaded.
	 */
	FixedBitSet getHistory() {
		return history != null ? history.getBitSet() : null;
	}

	/**
	 * Requires a history to be set or loaded, since it locks on it.
	 */
	boolean isReceivedAll() {
		synchronized (history) {
			return history.isReceivedAll();
		}
	}

	public File getCfg() {
		return cfg;
	}

}
