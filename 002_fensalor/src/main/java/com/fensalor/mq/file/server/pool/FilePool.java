/*
 * Abstract pool that groups file units by uuid, counts the capacity they use against a maximum,
 * and controls their lifecycle. insertMessage adds this pool to the message's track. When a uuid
 * is first seen, it waits for capacity, then creates and starts a unit through the subclass's
 * createFilePoolUnit, and finally hands the message to that unit. Capacity changes made through
 * addPoolCurSize, and a stop, signal the condition that waiting inserts sleep on. start, stop,
 * delete and the unit-deletion methods are synchronized on the pool, while unit creation and the
 * capacity wait use the separate lock. deleteUnit and deleteUnits refuse a stopped pool, and
 * insertMessage reports a stopped pool as a FileTransportException.
 */
package com.fensalor.mq.file.server.pool;

import com.fensalor.logging.Logger;
import com.fensalor.mq.file.FileTransportInfo;
import com.fensalor.mq.file.server.AlreadyStoppedException;
import com.fensalor.mq.file.server.FileTransportException;
import com.fensalor.mq.file.server.FileTransportService;
import com.fensalor.mq.file.server.event.FileTransportEvenListener;
import com.fensalor.mq.file.server.pool.unit.FilePoolUnit;
import com.fensalor.mq.file.server.stats.FilePoolStats;
import com.fensalor.mq.file.server.stats.FilePoolUnitStats;
import com.fensalor.mq.file.server.store.FilePoolUnitStore;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.util.FileUtil;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 文件池内存、文件存储，文件转发、文件访问等信息
 * 
 */
public abstract class FilePool {

	private final String name;
	private File file; // 文件池的存储位置

	private volatile boolean running; // 标志此文件池是否已经启动
	private long poolMaxSize; // 文件池容量
	private final AtomicLong poolCurSize = new AtomicLong(0); // 文件池已使用的容量
	private long msgSize; // 消息分片大小
	/**
	 * Milliseconds to wait for capacity when creating a unit. A negative value waits with no
	 * limit, and 0 fails at once if the pool is full.
	 */
	private int blocking;// 当文件池容量不足时,文件池等待的时间

	protected final Logger logger;
	
	protected final FileTransportService ftService;
	
	private final Map<String, FilePoolUnit> units;

	private final List<FileTransportEvenListener> fileTransportEventListeners;
	
	protected final MQServer server;
	
	private FilePoolStats stats;

	/**
	 * Held while checking for and creating a unit and while waiting for capacity. cond is
	 * signalled on every addPoolCurSize call and on stop.
	 */
	private final Lock lock = new ReentrantLock();

	private final Condition cond = lock.newCondition();
	
	private final String fullName;

	public boolean getRunningState() {
		return running;
	}

	public void setFile(File file) {
		this.file = file;
	}

	protected FilePool(String name, MQServer server) {
		this.name = name;
		this.server = server;
		this.units = new ConcurrentHashMap<String, FilePoolUnit>();
		this.fileTransportEventListeners = new CopyOnWriteArrayList<FileTransportEvenListener>();
		this.logger = Logger.getLogger("JMS" + "." + "filePool"  + ":" + name);
		this.stats = new FilePoolStats();
		this.ftService = FileTransportService.getInstance();
		// fullName is this pool's entry in the file:pool_track property; for example, pool p on
		// router R gives p@R.
		this.fullName = name + "@" + server.getRouterName();
	}

	/**
	 * 添加 FileTransportEvenListener。
	 * 
	 * @param listener
	 *            FileTransportEvenListener
	 */
	public void addFileTransportEventListeners(
			FileTransportEvenListener listener) {
		// Null is ignored, and a listener already present by equals is not added twice.
		if (listener != null
				&& fileTransportEventListeners.indexOf(listener) == -1)
			fileTransportEventListeners.add(listener);
	}

	public void clearFileTransportEventListeners() {
		fileTransportEventListeners.clear();
	}

	public List<FileTransportEvenListener> getFileTransportEvenListeners() {
		return fileTransportEventListeners;
	}

	/**
	 * 启动文件池。
	 * 
	 * @exception FileTransportException
	 *                FileTransportException
	 */
	public synchronized void start() throws FileTransportException {
		if (!running) {
			running = true;
			// Used capacity is rebuilt from the units' file sizes. With a maximum of 100 and units
			// of 60 and 50, the second unit brings the total to 110 and start throws.
			poolCurSize.set(0);
			for (FilePoolUnit unit : units.values()) {
				unit.start();
				long size = unit.getFileSize();
				poolCurSize.addAndGet(size);
				if (poolCurSize.get() > poolMaxSize) {
					String msg = "the current size of file pool is out of the max size"
							+ poolCurSize.get() + "/" + poolMaxSize;
					throw new FileTransportException(msg);
				}
				// Only units that have a file name are counted in the file and space statistics.
				if (unit.getFileName() != null) {
					stats.addFileRange();
					stats.addPoolSpaceRange(unit.getFileSize());
				}
				unit.clean();
			}
		}
	}

	/**
	 * 获取文件池中所有文件的信息。
	 * 
	 * @return List<FileTransportInfo>
	 */
	public List<FileTransportInfo> getUnitsInfos() {
		List<FileTransportInfo> list = new LinkedList<FileTransportInfo>();
		for (FilePoolUnit unit : units.values()) {
			if (unit.getFileName() != null) {
				list.add(unit.getFileInfo());
			}
		}
		return list;
	}

	public Collection<FilePoolUnit> getUnits() {
		// This is a live view of the concurrent map, so units added or removed later show up in
		// it.
		return units.values();
	}

	/**
	 * 停止文件池中写入和转发操作。
	 * 
	 * @exception FileTransportException
	 *                FileTransportException
	 */
	public synchronized void stop() throws FileTransportException {
		if (running) {
			for (FilePoolUnit unit : units.values()) {
				unit.stop();
			}
			// Listeners are dropped on stop. The signal wakes inserts waiting in blocking, which
			// then see running false and fail.
			clearFileTransportEventListeners();
			running = false;
			signalBlocking();
		}
	}

	private void signalBlocking() {
		lock.lock();
		try {
			// Condition.signalAll requires holding the lock that owns the condition.
			cond.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 停止并删除该文件池。
	 * 
	 * @exception FileTransportException
	 *                FileTransportException
	 */
	public synchronized void delete() throws FileTransportException {
		stop();
		// The units are deleted directly, as deleteUnit refuses a stopped pool.
		for (FilePoolUnit unit : units.values()) {
			unit.delete();
		}
		units.clear();
		FileUtil.removeFile(file);
	}

	/**
	 * 删除该池中所有的 FilePoolUnit。
	 * 
	 * @exception FileTransportException
	 *                FileTransportException
	 */
	public synchronized void deleteUnits() throws FileTransportException {
		checkState();
		// The key iterator of ConcurrentHashMap tolerates deleteUnit removing entries during the
		// loop.
		for (String uuid : units.keySet()) {
			deleteUnit(uuid);
		}
	}

	/**
	 * 删除该池中指定名称的 FilePoolUnit。
	 * 
	 * @throws FileTransportException
	 */
	public synchronized boolean deleteUnit(String uuid)
			throws FileTransportException {
		checkState();
		boolean ret = false;
		FilePoolUnit unit = units.remove(uuid);
		if (unit != null) {
			unit.stop();
			unit.delete();
			// The unit's size is released through addPoolCurSize, which also wakes inserts waiting
			// for capacity.
			addPoolCurSize(-1 * unit.getFileSize());
			unit.fireFileDeleted();
			ret = true;
			stats.removeFileRange();
			stats.removePoolSpaceRange(unit.getFileSize());
		}
		return ret;
	}

	/**
	 * 获得此文件池的最大容量。
	 * 
	 * @return long
	 */
	public long getPoolMaxSize() {
		return poolMaxSize;
	}
	
	private void trackPool(WireMessage wm) {
		String pool = wm.getCustomizedProperty("file:pool_track", String.class);
		// Appends this pool after any existing track. A property of p1@R1 on pool p2 at router R2
		// becomes p1@R1:p2@R2, and an empty one becomes p2@R2.
		String fullPoolName = StringUtils.isEmpty(pool) ? fullName : pool + ":" + fullName;
		wm.setCustomizedProperty("file:pool_track", fullPoolName);
	}

	/**
	 * 添加文件消息。
	 * 
	 * @param message
	 *            WireMessage
	 * @exception FileTransportException
	 *                FileTransportException
	 */
	public void insertMessage(WireMessage message)
			throws FileTransportException {
		try {
			checkState();
			// The track is written before the uuid check, so a rejected message still carries it.
			trackPool(message);
			String uuid = message
					.getCustomizedProperty("file:file_uid", String.class);
			long size = message
					.getCustomizedProperty("file:file_size", Long.class);
			if (uuid == null) {
				throw new FileTransportException(
						"the message didn't contain the property:"
								+ "file:file_uid");
			}
			// 如果丢给文件池的是一个新建的文件单元，并且在丢单元的过程中文件池已满,
			// 则等待文件池空间减少,而后再丢该文件单元,进入文件池
			if (units.get(uuid) == null ) {
				lock.lock();
				try {
					if (units.get(uuid) == null) {
						// Capacity is checked against file:file_size only here, when a unit is
						// first created for the uuid.
						blocking(size);
						FilePoolUnitStore fileUnitStore = ftService.getFileStoreProvider()
								.createFilePoolUnitStore(this.file, this.name, uuid, size);
						FilePoolUnit unit = createFilePoolUnit(uuid, fileUnitStore);
						FilePoolUnit.initFileInfo(message, unit.getFileInfo());
						unit.start();
						units.put(uuid, unit);
					}
				} finally {
					lock.unlock();
				}
			}
			units.get(uuid).insertMessage(message);
		} catch (Exception e) {
			// Any failure, including a stopped pool, is logged and rethrown wrapped in a new
			// FileTransportException.
			logger.warning(
					"Error occured when inserting file message to " + name, e);
			throw new FileTransportException("Error occured when inserting file message to " + name, e);
		}
	}
	
	private void blocking(long size) throws Exception {
		// A blocking value of 2000 ms becomes a total wait budget of 2000000000 ns.
		long nanos = blocking < 0 ? Long.MAX_VALUE : TimeUnit.MILLISECONDS.toNanos(blocking);
		lock.lock();
		try {
			// awaitNanos returns the time left, so the budget shrinks across wakeups. With a
			// maximum of 100, 80 used and a size of 30, the loop waits until used drops to 70 or
			// less, and throws once the budget is spent.
			while (isFull(size)) {
				if(nanos <= 0) {
					throw new FileTransportException(String.format("There is no enough capacity[%d/%d] of pool[%s] for the file[%d]",
						poolCurSize.get(), poolMaxSize, name, size));
				}
				try {
					nanos = cond.awaitNanos(nanos);
				} catch (InterruptedException e) {
					throw new Exception("The blocking is interrupted.", e);
				}
				// Because stop signals the condition, a waiter wakes and fails here instead of
				// waiting out its budget.
				if(!running) {
					throw new Exception("The pool has stoped:" + name);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 查找池中是否有给定 uuid 的 FilePoolUnit。
	 * 
	 * @param uuid
	 *            String
	 * @return boolean
	 */
	public boolean isUnitContains(String uuid) {
		return units.containsKey(uuid);
	}

	/**
	 * 获取池中给定 uuid 的 FilePoolUnit。
	 * 
	 * @param uuid
	 *            String
	 * @return FilePoolUnit
	 */
	public FilePoolUnit getUnit(String uuid) {
		return units.get(uuid);
	}

	/**
	 * 直接加入一个 FilePoolUnit。
	 * 
	 * @param unit
	 *            FilePoolUnit
	 */
	public void addUnit(FilePoolUnit unit) {
		// Stores the unit under its own uuid, replacing any unit already there. Used capacity and
		// statistics are left unchanged.
		units.put(unit.getUuid(), unit);
	}

	/**
	 * 从池中移除另给定 uuid 值的 FilePoolUnit。
	 * 
	 * @param uuid
	 *            String
	 */
	public synchronized void removeUnit(String uuid) {
		if (units.containsKey(uuid)) {
			units.remove(uuid);
		}
	}

	/**
	 * 设置池的 MaxSize。
	 * 
	 * @param size
	 *            long
	 */
	public void setPoolMaxSize(long size) {
		// Non-positive sizes fall back to 32768.
		poolMaxSize = (size <= 0) ? 32768 : size;
	}

	/**
	 * 获得此文件池已经使用的容量。
	 * 
	 * @return long
	 */
	public long getPoolCurSize() {
		return poolCurSize.get();
	}

	/**
	 * 叠加此文件池中已有文件的大小。
	 */
	public void addPoolCurSize(long size) {
		// Negative sizes release capacity. Every call wakes waiting inserts so they recheck
		// isFull.
		poolCurSize.addAndGet(size);
		signalBlocking();
	}

	public String getPoolName() {
		return name;
	}

	public File getFile() {
		return file;
	}

	public boolean isFull(long size) {
		// The pool is full only when the total is strictly over the maximum, so 90 used plus 10
		// against 100 still fits.
		return poolCurSize.get() + size > poolMaxSize;
	}

	public abstract FilePoolUnit createFilePoolUnit(String uuid,
			FilePoolUnitStore fileUnitStore) throws FileTransportException;

	protected void checkState() throws AlreadyStoppedException {
		if (!running) {
			throw new AlreadyStoppedException(
					"the file pool has be stoped:" + name);
		}
	}

	public long getMsgSize() {
		return msgSize;
	}

	public void setMsgSize(long msgSize) {
		// Non-positive values fall back to 512 * 1024 = 524288.
		this.msgSize = msgSize <= 0 ? 512 * 1024 : msgSize;
	}

	public int getBlocking() {
		return blocking;
	}

	public void setBlocking(int blocking) {
		// Stored as given. Its sign decides, in blocking, between a bounded and an unbounded wait.
		this.blocking = blocking;
	}

	public MQServer getServer() {
		return server;
	}

	public FilePoolStats getStats() {
		return stats;
	}

	public FilePoolUnitStats getUnitStats(String uuid) {
		FilePoolUnit unit = getUnit(uuid);
		// Returns null when no unit has this uuid.
		return unit != null ? unit.getStats() : null;
	}
}
