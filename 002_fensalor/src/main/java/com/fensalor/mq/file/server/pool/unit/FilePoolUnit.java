/*
 * Keeps the messages of one transported file together with its details in a FileTransportInfo, a
 * store, a FileCache over that store, and a HistoryManager that tracks which message sequence
 * numbers have arrived and, for each target key, which have been dispatched. start opens the store
 * and restores the accept bitmap from it. insertMessage writes each new sequence number to the
 * store, then to the cache, then marks it accepted. Subclasses supply the dispatch history
 * manager, the sending side and clean. stop clears the cache and closes the store; delete runs
 * stop first, then removes the stored data and the unit directory.
 */
package com.fensalor.mq.file.server.pool.unit;

import com.fensalor.logging.Logger;
import com.fensalor.mq.file.FileTransportInfo;
import com.fensalor.mq.file.server.AlreadyStoppedException;
import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.file.server.FileTransportException;
import com.fensalor.mq.file.server.FileTransportService;
import com.fensalor.mq.file.server.history.HistoryManager;
import com.fensalor.mq.file.server.pool.FileCache;
import com.fensalor.mq.file.server.pool.FilePool;
import com.fensalor.mq.file.server.stats.FilePoolUnitStats;
import com.fensalor.mq.file.server.store.FilePoolUnitStore;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.server.MQServer;
import com.fensalor.util.FileUtil;
import com.fensalor.util.FixedBitSet;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 文件池单元
 * 每个要传送的文件作为一个文件池单元。文件池单元由所属文件池为其进行进行持久化
 * 对于文件池单元，提供了插入消息和计算消息到达情况的方法
 * 文件池单元不负责消息的发送
 *
 */
public abstract class FilePoolUnit {
	protected MQServer server;
	protected Logger log;
	/** 所属的文件池 */
	private FilePool pool;
	/**文件池单元所在的目录名*/
	protected File dir;
	/** 文件信息 */
	protected FileTransportInfo info;
	/** 需要被分派的次数 */
	protected AtomicInteger dispatchTimes;
	/** 存储服务 */
	protected FilePoolUnitStore store;
	/** 缓存 */
	protected FileCache cache;
	/**文件历史记录器*/
	protected HistoryManager historyMgr;

	/**
	 * Per-unit counts of total and received messages; start seeds them from restored data and
	 * insertMessage keeps them current.
	 */
	protected FilePoolUnitStats stats;

	/**
	 * Toggled by the subclass start and stop methods, and read without the monitor by checkState
	 * and setCacheSize.
	 */
	protected volatile boolean running = false;

	protected final FileTransportService ftService;
	/**构造方法，需要传入文件的uuid，用于管理存储的FilePoolUnitStore实例，所属的文件池*/
	public FilePoolUnit(String fileUuid, FilePoolUnitStore store, FilePool pool) {
		// The pool is dereferenced in the next line, so it must not be null.
		this.pool = pool;
		this.server = pool.getServer();
		info = new FileTransportInfo();
		info.setFileUuid(fileUuid);

		this.store = store;
		// The cache is built over the same store instance that start opens and stop closes.
		this.cache = new FileCache(store);
		// The unit directory is named by the file uuid under the pool's directory; delete removes
		// it recursively and subclasses pass it to their dispatch history managers.
		this.dir = new File(pool.getFile(), fileUuid);//uuid为文件夹的名
		log = Logger.getLogger("JMS.filePool:" + pool.getPoolName());
		this.stats = new FilePoolUnitStats();
		this.historyMgr = new HistoryManager(this.log);
		ftService = FileTransportService.getInstance();
	}

	public FilePool getFilePool() {
		return pool;
	}

	/**返回文件的uuid*/
	public String getUuid() {
		return info.getFileUuid();
	}
	/**记载此单元存储的文件信息，判断哪些位置已收到消息*/
	public synchronized void start() throws FileTransportException {
		store.open();
		// A null bitmap means nothing was restored; the first insertMessage then creates it. Stats
		// are seeded only when a bitmap came back, e.g. 40 set bits out of 100 messages gives 40
		// received of 100 total.
		FixedBitSet historyBitSet = store.getAll(info);
		this.historyMgr.setAcceptHistory(historyBitSet);
		if (historyBitSet != null) {
			this.stats.setTotalMessageCount(info.getTotalMsgNum());
			this.stats.setReceivedMessageCount(historyBitSet.cardinality());
		}
	}
	/**停止，清除cache，关闭store*/
	public synchronized void stop() throws FileTransportException {
		// The cache is emptied before the store under it is closed.
		cache.clear();
		store.close();
		this.historyMgr.stop();
	}

	/**文件删除默认没有动作*/
	public  void fireFileDeleted() {

	}
	/**删除此单元存储的所有信息，包括存储的文件*/
	public synchronized void delete() throws FileTransportException {
		try {
			// Stopping first closes the store before its data and the directory are removed.
			stop();
			store.delete();
			// 如果文件目录存在需要删除文件夹
			if (dir.exists()) {
				FileUtil.removeFile(dir, true);
			}
		} catch (Exception e) {
			// Any failure is logged with its cause and rethrown as a FileStoreException that
			// carries only the message.
			log.error(String.format(
					"Error occured when deleting unit:%s %s", pool.getPoolName(),
					getUuid()), e);
			throw new FileStoreException(String.format(
					"Error occured when deleting unit:%s %s", pool.getPoolName(),
					getUuid()));
		}

	}

	/**表明开始传输文件的Event，默认无动作*/
	private void fireFileTransportStart() {

	}

	/**表明完成传输文件的Event，默认无动作*/
	private void fireFileTransportEnd() {
	}

	/**插入消息，在使用本方法前应该确认本单元未被删除*/
	public void insertMessage(WireMessage message)
			throws FileTransportException {

		try {
			boolean isFirst = false;
			boolean isTransportEnd = false;
			// The unlocked check avoids taking the monitor for every message after the first; the
			// re-check inside it lets exactly one thread add the file size to the pool and set
			// isFirst. The bitmap is sized from the total message count, so that count must
			// already be set in info.
			if (historyMgr.getAcceptHistory() == null) {
				synchronized (this) {
					if (historyMgr.getAcceptHistory() == null) {
						long size = this.info.getFileSize();
						pool.addPoolCurSize(size);
						isFirst = true;
						FixedBitSet historyBitSet = new FixedBitSet(this.info
								.getTotalMsgNum());
						historyMgr.setAcceptHistory(historyBitSet);

					}
				}

			}
			// 将插入消息分为两步
			// 1 文件信息插入到存储
			// 2 插入消息到缓存池
			// 两步如果失败都将引发异常
			// 消息的序号通过自定义属性获得
			int msgSeq = (Integer) message
					.getCustomizedProperty("file:msg_seq");
			// 如果已经插入过就不再插入
			if (!historyMgr.isMessageAccepted(msgSeq)) {
				// The store is written before the cache and the bitmap, so if store.add throws,
				// the sequence number stays unaccepted and a resend of it is tried again.
				store.add(msgSeq, message);
				// 将消息加入到缓存中
				cache.add(msgSeq, message);
				// The boolean result is taken as the end-of-transport flag.
				isTransportEnd = historyMgr.updateAcceptHistory(msgSeq, true);
				this.stats.addReceivedMessageCount();
				// Pool-level stats grow only for the thread that created the bitmap, and only when
				// its own message was new.
				if (isFirst) {
					pool.getStats().addFileRange();
					pool.getStats().addPoolSpaceRange(info.getFileSize());
					stats.setTotalMessageCount(info.getTotalMsgNum());
				}
			}

			if (isFirst) {
				fireFileTransportStart();
			}
			if (isTransportEnd) {
				fireFileTransportEnd();
			}
		} catch (Exception e) {
			// A missing file:msg_seq property fails the unboxing cast and also ends up here,
			// wrapped without its cause.
			log
					.error(String.format(
							"Error occured when inserting message to unit:%s %s",
							pool.getPoolName(), getUuid()), e);
			throw new FileTransportException(String.format(
					"Error occured when inserting message to unit:%s %s", pool
							.getPoolName(), getUuid()));
		}
	}
	/**默认情况下没有有关发送的时间发生*/
	public  void fireFileDispatchStart(String routerName, String poolName) {

	}
	/**默认情况下没有有关发送的时间发生*/
	public  void fireFileDispatchEnd(String routerName, String poolName) {

	}

	/**表达单元已经收到的消息情况，故收到的消息位为1*/
	public FixedBitSet getAcceptHistory() {
		// Null until start restores a bitmap or the first message arrives.
		return historyMgr.getAcceptHistory();
	}

	protected void checkState() throws AlreadyStoppedException {
		if (!running) {
			throw new AlreadyStoppedException("file pool unit: " + getUuid()
					+ " is stopped");
		}
	}

	/**
	 * Reports the cache's maximum size, widened to long although the setter takes an int.
	 */
	public long getCacheSize() {
		return cache.getMaxSize();
	}

	public void setCacheSize(int maxSize) {
		// The cache size can only be changed while the unit is not running.
		if (this.running) {
			throw new IllegalStateException();
		}
		cache.setMaxSize(maxSize);
	}

	/**存储的消息个数*/
	public int getTotalMsgNum() {
		return info.getTotalMsgNum();
	}

	/**存储的文件大小*/
	public long getFileSize() {
		return info.getFileSize();
	}


	public String getFileName() {
		return info.getFileName();
	}


	public void setMsgNum(int msgNum) {
		info.setTotalMsgNum(msgNum);
	}

	/**文件信息的描述*/
	public String getRemark() {
		return info.getRemark();
	}


	public void setRemark(String remark) {
		info.setRemark(remark);
	}


	public void setFileName(String fileName) {
		info.setFileName(fileName);
	}


	public void setFileSize(long fileSize) {
		info.setFileSize(fileSize);
	}

	/**返回传送文件的信息方便打印*/
	public FileTransportInfo getFileInfo() {
		// The received count is recomputed from the bitmap on every call and written into the
		// shared info object, which is returned itself.
		int receivedMsgNum = 0;
		if (historyMgr.getAcceptHistory() != null) {
			receivedMsgNum = historyMgr.getAcceptHistory().cardinality();
		}
		info.setReceivedMsgNum(receivedMsgNum);
		return this.info;
	}
	/**传入属性项，把已传入的任务记入info*/
	public static void initFileInfo(WireMessage firstMsg, FileTransportInfo info)
			throws FileTransportException {
		// 获取文件的各个信息
		String uuid = firstMsg
				.getCustomizedProperty("file:file_uid",
						String.class);
		// These long, int and boolean results are unboxed, so a null lookup result for file_size,
		// msg_num, msg_size, start_time or has_md5 throws a NullPointerException.
		long fileSize = firstMsg.getCustomizedProperty(
				"file:file_size", Long.class);
		String fileName = firstMsg.getCustomizedProperty(
				"file:file_name", String.class);
		String remark = firstMsg.getCustomizedProperty(
				"file:file_remark", String.class);

		int totalMsgNum = firstMsg.getCustomizedProperty(
				"file:msg_num", Integer.class);
		long msgSize = firstMsg.getCustomizedProperty(
				"file:msg_size", Long.class);
		String sender = firstMsg.getCustomizedProperty(
				"file:sender", String.class);

		String srcRouter = firstMsg.getCustomizedProperty(
				"file:src_router", String.class);
		long startTime = firstMsg.getCustomizedProperty(
				"file:start_time", Long.class);
		boolean hasMd5 = firstMsg.getCustomizedProperty(
				"file:has_md5", Boolean.class);
		// The md5 is read only when the flag is set; otherwise info keeps whatever md5 it already
		// had.
		if (hasMd5) {
			String fileMd5 = firstMsg.getCustomizedProperty(
					"file:file_md5", String.class);
			info.setMd5(fileMd5);
		}
		String trackPool = firstMsg.getCustomizedProperty(
				"file:pool_track", String.class);
		// Every value except the md5 is read before any field of info is written.
		info.setRemark(remark);
		info.setFileName(fileName);
		info.setFileSize(fileSize);
		info.setFileUuid(uuid);
		info.setMsgSize(msgSize);
		info.setSender(sender);
		info.setSrcRouter(srcRouter);
		info.setStartTime(startTime);
		info.setTotalMsgNum(totalMsgNum);
		info.setTrackPool(trackPool);

	}

	/**添加发送历史，未给出位图时按消息总数新建一个*/
	public boolean addDispatchHistory(String targetKey, FixedBitSet history)
			throws FileTransportException {
		// A null history becomes an empty bitmap sized to the total message count, e.g. 100
		// messages gives 100 clear bits.
		if (history == null) {
			history = new FixedBitSet(getTotalMsgNum());
		}
		try {
			return this.historyMgr.addDispatchHistory(targetKey, history);
		} catch (Exception e) {
			// Any failure is logged and rethrown as a FileTransportException without its cause.
			log.error(String.format(
					"Error occured when updating dispatchHistory:%s %s",
					pool.getPoolName(), getUuid()), e);
			throw new FileTransportException(String.format(
					"Error occured when updating dispatchHistory:%s %s",
					pool.getPoolName(), getUuid()));
		}
	}

	/**查询本文件是否在发送history上，也就是已经被提交了要发送，即使不能发送*/
	public boolean isDispatchHistoryContains(String targetKey) {
		return this.historyMgr.isDispatchHistoryContains(targetKey);
	}

	/**是否该文件的所有消息都已被发出*/
	public boolean isDispatchAll() {
		return this.historyMgr.isDispatchAll();
	}
	/**
	 * 清理已分派完毕的单元，由子类决定是否从所属文件池中删除
	 */
	public abstract void clean() throws FileTransportException;

	/**更新发送历史*/
	public void updateDispatchHistory(String clientId, int msgSeq,
			boolean success) throws FileTransportException {
		// Unlike addDispatchHistory, exceptions from the history manager pass straight through
		// here.
		this.historyMgr.updateDispatchHistory(clientId, msgSeq, success);
	}
	/**返回单元的状态*/
	public FilePoolUnitStats getStats() {
		return stats;
	}

	public String getPoolName() {
		return pool.getPoolName();
	}

}
