/*
 * Stores message records in one Berkeley DB Java Edition environment. The constructor sets up a
 * transactional environment in the given directory. createPersistentAdapter opens one
 * BDBPersistentAdapter per store name on that shared environment and database config. close shuts
 * every adapter before the environment, so dbEnv must stay open while any adapter is in use.
 */
package com.fensalor.mq.record.repository.provider;

import com.fensalor.mq.record.repository.persistent.BDBPersistentAdapter;
import com.fensalor.mq.record.repository.persistent.PersistentAdapter;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 使用BerkelyDB Java Edition存储消息数据的消息存储提供者.
 * 
 */

public final class BDBPersistentProvider implements RecordPersistentProvider {

	private final EnvironmentConfig envCfg = new EnvironmentConfig();
	private final DatabaseConfig dbCfg;
	private Environment dbEnv;
	private final Map<String, PersistentAdapter> adapters;

	/**
	 * param cacheSize
	 *            指定Berkeley DB JE的缓存大小。单位是K
	 * 
	 * param is_txn_write_no_sync
	 *            指定Berkeley DB JE的JVM异常崩溃时的数据降低策略。注意，当操作系统崩溃时， 数据还是有可能丢失的。
	 */
	public BDBPersistentProvider(int cacheSize, boolean is_txn_write_no_sync,
			String dbDir) throws Exception {
		envCfg.setAllowCreate(true);
		envCfg.setTransactional(true);
		envCfg.setTxnNoSync(false);
		envCfg.setTxnWriteNoSync(is_txn_write_no_sync);
		// The size is given in kilobytes, and shifting left by 10 multiplies it by 1024, so 512
		// becomes 524288 bytes.
		envCfg.setCacheSize(cacheSize << 10);

		dbCfg = new DatabaseConfig();
		dbCfg.setAllowCreate(true);
		dbCfg.setTransactional(true);

		adapters = new HashMap<String, PersistentAdapter>();

		File file = new File(dbDir);
		// Fails when the directory is absent and can't be created, or when the path names an
		// ordinary file.
		if ((file.exists() == false && file.mkdirs() == false)
				|| file.isFile()) {
			throw new IllegalArgumentException("Failed to create dir:"
					+ file.getAbsolutePath());
		}
		dbEnv = new Environment(file, envCfg);
	}

	@Override
	public PersistentAdapter createPersistentAdapter(String name)
			throws Exception {
		synchronized (adapters) {
			if (adapters.containsKey(name)) {
				throw new IllegalArgumentException("Dups name:" + name);
			}
			PersistentAdapter adapter = new BDBPersistentAdapter(name, dbEnv,
					dbCfg);
			// The adapter is opened before it is registered, so a failing open throws and leaves
			// no entry under that name.
			adapter.open();
			adapters.put(name, adapter);
			return adapter;
		}
	}

	@Override
	public void close() {
		synchronized (adapters) {
			for (PersistentAdapter adapter : adapters.values()) {
				adapter.close();
			}
			// Adapters are closed first because they were opened on this environment; setting it
			// to null makes a second close skip the environment.
			if (dbEnv != null) {
				dbEnv.close();
				dbEnv = null;
			}
		}
	}

}
