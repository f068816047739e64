/*
 * Creates file-backed message stores and owns the periodic truncation job, with its settings
 * exposed as MBean attributes. Each setter sends an attribute-change notification carrying the old
 * and new values. createMessageStore places each store at storeDir/group/type.db and decides
 * between NewFileMessageStore and FileMessageStore. On the first call with truncation enabled it
 * also schedules a FileTruncationTask that rebuilds every registered DBM.
 */
package com.fensalor.mq.store.file;

import com.fensalor.mq.store.MQStoreManager;
import com.fensalor.mq.store.ManagedStoreProvider;
import com.fensalor.mq.store.MessageStore;
import com.fensalor.mq.store.MessageStoreException;
import com.fensalor.mq.store.MessageStoreProvider;
import com.fensalor.mq.store.StoreProviderType;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.server.Config;
import com.fensalor.util.DBM;
import com.fensalor.util.FileUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

/**
 * 基于DBM的普通文件消息存储提供者
 */
public class DBMStoreProvider extends ManagedStoreProvider implements DBMStoreProviderMBean, MessageStoreProvider {

	/**
	 * Default for useNewDBMVersion; while true, every store is opened as NewFileMessageStore
	 * without probing the file.
	 */
	public static final boolean DEF_NEW_VERSION = true;

	/** 缺省关闭truncation */
	public static final boolean DEF_TRUNCATION_ENABLE = false;

	/** 缺省truncation的大小阈值为500M，即超过该值才进行truncation */
	public static final int DEF_TRUNCATION_SIZE = 500;

	/** 缺省truncation执行的间隔，30分钟 */
	public static final int DEF_TRUNCATION_MINUTE = 30;

	/** 缺省存储路径 */
	public static final String DEF_STORE_DIR = "store/jms";

	/** 存储路径 */
	private String storeDir = DEF_STORE_DIR;

	/** 是否允许truncation */
	private boolean enableTruncation = DEF_TRUNCATION_ENABLE;

	/** truncation运行间隔时间，以分为单位 */
	private int truncationIntervalMinute = DEF_TRUNCATION_MINUTE;

	/** 存储空间超过多少M才进行 truncation */
	private int truncationSizeMega = DEF_TRUNCATION_SIZE;

	/** 是否使用新版dbm-mq */
	private boolean useNewDBMVersion = DEF_NEW_VERSION;

	/**
	 * Truncation task
	 */
	private FileTruncationTask task;

	private static String SERVICE_NAME = "FileMessageStoreProvider";

	public DBMStoreProvider(String serverName) {
		super(SERVICE_NAME, serverName);
	}

	public DBMStoreProvider() {
		super(SERVICE_NAME);
	}

	@Override
	public void cleanBeforeStart() {
		// 清空所用的存储文件目录
		File dir = Config.getFile(storeDir);
		// Deletes the whole store directory, which removes the data of every group before startup.
		FileUtil.removeDir(dir);
	}

	public ObjectName getParent() {
		return MQStoreManager.OBJECT_NAME;
	}

	public String getStoreDirectory() {
		return storeDir;
	}

	public void setStoreDirectory(String value) {
		// An empty value is rejected before the field changes, so no notification is sent.
		if (StringUtils.isEmpty(value)) {
			throw new IllegalArgumentException("Empty directory name");
		}

		String old = storeDir;
		storeDir = value;
		sendAttributeChangeNotification("StoreDirectory", "java.lang.String", old, value);
	}

	public synchronized MessageStore createMessageStore(String name, String group, String type) throws MessageStoreException {
		// The task is created once, on the first store request made while truncation is enabled;
		// the method is synchronized so concurrent calls cannot schedule two tasks, and the
		// interval and size in effect at that moment are the ones used.
		if(enableTruncation && task==null) {
			createTask();
		}

	  // For storeDir "store/jms", group "g1" and type "queue", the file is store/jms/g1/queue.db
	  // resolved through Config.getFile.
	  File dir = new File(Config.getFile(storeDir),group);
		if (!dir.isDirectory()) {
			if (!dir.mkdirs()) {
				throw new MessageStoreException("Unable to make directory " + dir.getPath());
			}
		}
		File f = new File(dir, type + ".db");

		if (useNewDBMVersion) {
			return new NewFileMessageStore(f);
		}

		try {
			// isDBMFile may return null; only an explicit true keeps the older FileMessageStore,
			// while false, null or an exception all lead to NewFileMessageStore.
			Boolean isOldDBM = DBM.isDBMFile(f.getPath());
			if (isOldDBM != null && isOldDBM.equals(true)) {
				return new FileMessageStore(f);
			}
			else{
				return new NewFileMessageStore(f);
			}
		}
		catch(Exception e) {
			return new NewFileMessageStore(f);
		}
	}

	private void createTask() {
		// FileTruncationTask converts the megabyte value to bytes, e.g. 500 becomes 524288000.
		task = new FileTruncationTask(truncationSizeMega);
		// The first run comes after 60 seconds, then each run starts intervalMinute*60 seconds
		// after the previous one ends; the default 30 gives 1800.
		Config.getTimer().scheduleWithFixedDelay(task, 60, truncationIntervalMinute * 60, TimeUnit.SECONDS);
	}

	protected void initService() throws Exception {
	}

	public int getTruncationIntervalMinute() {
		return truncationIntervalMinute;
	}

	public int getTruncationSizeMega() {
		return truncationSizeMega;
	}

	public boolean isEnableTruncation() {
		return enableTruncation;
	}

	public void setEnableTruncation(boolean value) {
		boolean old = enableTruncation;
		enableTruncation = value;
		sendAttributeChangeNotification("EnableTruncation", "java.lang.Boolean", old, value);
	}

	public void setTruncationIntervalMinute(int v) {
		// Values below 1 are raised to 1, so the delay between runs is never under 60 seconds.
		if(v < 1) {
			v = 1;
		}

		int old = truncationIntervalMinute;
		truncationIntervalMinute = v;
		sendAttributeChangeNotification("TruncationIntervalMinute", "java.lang.Integer", old, v);
	}

	public void setTruncationSizeMega(int v) {
		// Values below 1 are raised to 1, so the threshold is at least one megabyte.
		if(v < 1) {
			v = 1;
		}

		int old = truncationSizeMega;
		truncationSizeMega = v;
		sendAttributeChangeNotification("TruncationSizeMega", "java.lang.Integer", old, v);
	}

	public boolean isUseNewDBMVersion() {
		return useNewDBMVersion;
	}

	public void setUseNewDBMVersion(boolean value) {
		boolean old = useNewDBMVersion;
		useNewDBMVersion = value;
		sendAttributeChangeNotification("UseNewDBMVersion", "java.lang.Boolean", old, value);
	}

	public StoreProviderType getStoreType() {
		return StoreProviderType.DBM;
	}
}
