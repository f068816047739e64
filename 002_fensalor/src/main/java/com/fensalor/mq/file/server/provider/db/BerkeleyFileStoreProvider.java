/*
 * Backs file pools with one Berkeley DB JE environment that every pool unit shares, each unit
 * holding its own database named from its pool and unit names. startService opens the
 * transactional environment under the configured directory, and it must run before pools or unit
 * stores are created, since they all receive the dbenv field; stopService cleans the log and
 * closes it. Pool creation rebuilds units by scanning the pool directory for UUID-named
 * subdirectories, which createFilePoolUnitStore makes as markers. Cache size, directory and commit
 * sync mode are MBean attributes that send change notifications and are read only when the
 * environment opens.
 */
package com.fensalor.mq.file.server.provider.db;

import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.file.server.pool.LocalFilePool;
import com.fensalor.mq.file.server.pool.RemoteFilePool;
import com.fensalor.mq.file.server.pool.unit.LocalFilePoolUnit;
import com.fensalor.mq.file.server.pool.unit.RemoteFilePoolUnit;
import com.fensalor.mq.file.server.provider.FileStoreProvider;
import com.fensalor.mq.file.server.store.DBFilePoolUnitStoreImpl;
import com.fensalor.mq.file.server.store.FilePoolUnitStore;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.store.ManagedStoreProvider;
import com.fensalor.mq.store.StoreProviderType;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.server.Config;
import com.sleepycat.je.CheckpointConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import java.io.File;

public class BerkeleyFileStoreProvider extends ManagedStoreProvider implements
		BerkeleyFileStoreProviderMBean, FileStoreProvider {
	
	/**
	 * Default cache size in KB; 20 * 1024 KB is 20 MB once startService shifts it to bytes.
	 */
	public static final long DEFAULT_CACHE_SIZE = 20 * 1024;
	
	/**
	 * Smallest accepted cache size in KB; setCacheSize swaps anything lower for the default.
	 */
	public static final long MIN_CACHE_SIZE = 10 * 1024;

	public static final String DEF_STORE_DIR = "store/pool/berkeley";

	/**
	 * True lets transaction commits write to the log without forcing it to disk, giving up some
	 * durability for speed.
	 */
	public static final boolean DEF_TXN_WRITE_NOSYNC = true;

	private String storeDirectory = DEF_STORE_DIR;

	private boolean txnWriteNoSync = DEF_TXN_WRITE_NOSYNC;

	private long cacheSize = DEFAULT_CACHE_SIZE;

	/**
	 * Shared environment opened by startService; it stays null before that, and the maintenance
	 * methods below then do nothing.
	 */
	private Environment dbenv;

	public BerkeleyFileStoreProvider(String name) {
		super(MQType.StoreProvider.toString(), name);
	}

	public long getCacheSize() {
		return cacheSize;
	}

	public String getStoreDirectory() {
		return storeDirectory;
	}

	public boolean getTransactionCommitWriteNoSync() {
		return txnWriteNoSync;
	}

	public void setCacheSize(long cacheSize) {
		// Values below 10240 KB fall back to 20480 KB rather than failing, so setCacheSize(5000)
		// stores 20480; the notification is still sent even when the value did not change.
		if (cacheSize < MIN_CACHE_SIZE) {
			cacheSize = DEFAULT_CACHE_SIZE;
		}
		long oldCacheSize = this.cacheSize;
		this.cacheSize = cacheSize;
		sendAttributeChangeNotification("CacheSize", "java.lang.Long",
				oldCacheSize, cacheSize);
	}

	public void setStoreDirectory(String storeDirectory) {
		if (StringUtils.isEmpty(storeDirectory)) {
			throw new IllegalArgumentException("empty store directory");
		}
		String oldStoreDirectory = this.storeDirectory;
		this.storeDirectory = storeDirectory;
		sendAttributeChangeNotification("StoreDirectory", "java.lang.String",
				oldStoreDirectory, storeDirectory);
	}

	public void setTransactionCommitWriteNoSync(boolean txnWriteNoSync) {
		boolean oldTxnWriteNoSync = this.txnWriteNoSync;
		this.txnWriteNoSync = txnWriteNoSync;
		sendAttributeChangeNotification("TransactionCommitNoSync",
				"java.lang.Boolean", oldTxnWriteNoSync, txnWriteNoSync);
	}

	@Override
	protected void startService() throws FileStoreException {
		// The environment lives in storeDirectory/file, resolved through Config; if that path
		// exists but is not a directory, mkdirs fails and start aborts.
		File file = Config.getFile(storeDirectory + File.separator
				+ FileStoreProvider.DEF_STORE_TYPE);
		if (!file.isDirectory()) {
			if (!file.mkdirs()) {
				throw new FileStoreException("Cannot create directory "
						+ file.getPath());
			}
		}
		// Settings are copied into the config only here, so later changes apply on the next start;
		// the KB-to-bytes shift multiplies by 1024, turning the default 20480 KB into 20971520
		// bytes.
		EnvironmentConfig config = new EnvironmentConfig();
		config.setAllowCreate(true);
		config.setTransactional(true);
		config.setTxnWriteNoSync(txnWriteNoSync);
		// cacheSize is in KB
		config.setCacheSize(cacheSize << 10);
		try {
			dbenv = new Environment(file, config);
		} catch (DatabaseException e) {
			throw new FileStoreException(e);
		}
	}

	@Override
	protected void stopService() throws FileStoreException {
		if (dbenv != null) {
			try {
				// Log cleaning runs before close so obsolete log files can be reclaimed while the
				// environment is still open.
				dbenv.cleanLog();
				dbenv.close();
			} catch (Exception e) {
				throw new FileStoreException(e);
			}
		}
	}

	public FilePoolUnitStore createFilePoolUnitStore(File dir, String poolName,
			String unitName, long size) throws FileStoreException {
		// The unit directory holds no data; it exists so that createLocalFilePool and
		// createRemoteFilePool find the unit again by its UUID name on the next start. The records
		// go to database pool$unit in the shared environment, and size is not used.
		File unitDir = new File(dir, unitName);
		FilePoolUnitStore store = null;
		try {
			if (unitDir.exists() || unitDir.mkdirs()) {
				store = new DBFilePoolUnitStoreImpl(dbenv, createDBName(
						poolName, unitName));
			} else {
				throw new Exception("Unable to make directory "
						+ unitDir.getAbsolutePath());
			}
		} catch (Exception e) {
			throw new FileStoreException(
					"Error occured when creating localFilePoolUnit of "
							+ dir.getName());
		}
		return store;
	}
	
	/**
	 * Joins names with a dollar sign, so pool "orders" and unit "u1" give "orders$u1";
	 * removeDatabase needs this same name to drop a unit's data.
	 */
	private String createDBName(final String poolName,final String unitName) {
		return poolName+"$"+unitName;
	}
	
	public LocalFilePool createLocalFilePool(String poolName, MQServer server)
			throws FileStoreException {
		// Pool directories sit under storeDirectory/file/poolName; an existing directory is reused
		// along with the units inside it.
		File poolDir = new File(Config.getFile(storeDirectory)
				+ File.separator + FileStoreProvider.DEF_STORE_TYPE, poolName);
		if (!poolDir.exists() && !poolDir.mkdirs()) {
			throw new FileStoreException("Unable to make directory "
					+ poolDir.getAbsolutePath());
		}
		LocalFilePool pool = new LocalFilePool(poolName, server);
		pool.setFile(poolDir);
		// Only subdirectories whose names match the UUID format become units, each reopening its
		// database pool$unit; other entries are skipped, and an empty directory yields a pool with
		// no units.
		for (File unitDir : poolDir.listFiles()) {
			if (unitDir.exists() && unitDir.isDirectory()
					&& StringUtils.isMatchUUIDStringFormat(unitDir.getName())) {
				pool.addUnit(getLocalFilePoolUnit(unitDir.getName(),createDBName(poolName, unitDir.getName()), pool));
			}
		}
		return pool;
	}

	private LocalFilePoolUnit getLocalFilePoolUnit(String unitName,String dbName,
			LocalFilePool pool) {
		// Builds the store on the shared environment, so startService must have run first.
		DBFilePoolUnitStoreImpl store = new DBFilePoolUnitStoreImpl(dbenv,dbName);
		LocalFilePoolUnit unit = new LocalFilePoolUnit(unitName,
				store, pool);
		return unit;
	}

	public RemoteFilePool createRemoteFilePool(String poolName, MQServer server)
			throws FileStoreException {
		// Same layout and UUID scan as createLocalFilePool, but units are wrapped as
		// RemoteFilePoolUnit.
		File poolDir = new File(Config.getFile(storeDirectory)
				+ File.separator + FileStoreProvider.DEF_STORE_TYPE, poolName);
		if (!poolDir.exists() && !poolDir.mkdirs()) {
			throw new FileStoreException("Unable to make directory "
					+ poolDir.getAbsolutePath());
		}
		RemoteFilePool pool = new RemoteFilePool(poolName, server);
		pool.setFile(poolDir);
		for (File unitDir : poolDir.listFiles()) {
			if (unitDir.exists() && unitDir.isDirectory()
					&& StringUtils.isMatchUUIDStringFormat(unitDir.getName())) {
				pool.addUnit(getRemoteFilePoolUnit(unitDir.getName(),createDBName(poolName, unitDir.getName()), pool));
			}
		}
		return pool;
	}

	private RemoteFilePoolUnit getRemoteFilePoolUnit(String unitName,String dbName,
			RemoteFilePool pool) {
		DBFilePoolUnitStoreImpl store = new DBFilePoolUnitStoreImpl(dbenv,dbName);
		RemoteFilePoolUnit unit = new RemoteFilePoolUnit(unitName,
				store, pool);
		return unit;
	}

	public void sync() throws FileStoreException {
		if (dbenv != null) {
			try {
				// Flushes the environment's log to disk; like the methods below it is a no-op
				// before the environment is open, and any failure is wrapped in
				// FileStoreException.
				dbenv.sync();
			} catch (Exception e) {
				throw new FileStoreException(e);
			}
		}
	}

	public void removeDatabase(final String dbName) throws FileStoreException {
		if (dbenv != null) {
			try {
				// Passing null as the transaction drops the database without an explicit
				// transaction.
				dbenv.removeDatabase(null, dbName);
			} catch (Exception e) {
				throw new FileStoreException(e);
			}
		}
	}
	
	public void evictMemory() throws FileStoreException{
		if(dbenv != null){
			try {
				dbenv.evictMemory();
			} catch (DatabaseException e) {
				throw new FileStoreException(e);
			}
		}
	}

	public void checkpoint(boolean force) throws FileStoreException {
		if (dbenv != null) {
			try {
				CheckpointConfig ckconfig = new CheckpointConfig();
				// With force set, a checkpoint runs even if little or nothing has been logged
				// since the last one.
				ckconfig.setForce(force);
				dbenv.checkpoint(ckconfig);
			} catch (Exception e) {
				throw new FileStoreException(e);
			}
		}
	}

	public void cleanLog() throws FileStoreException {
		if (dbenv != null) {
			try {
				dbenv.cleanLog();
			} catch (Exception e) {
				throw new FileStoreException(e);
			}
		}
	}

	public String[] getDatabaseNames() {
		// The zero-length array is the empty result when the environment is closed or listing
		// fails, and the type hint for toArray, which allocates a right-sized array.
		String[] names = new String[0];
		if (dbenv == null) {
			return names;
		}
		try {
			return dbenv.getDatabaseNames().toArray(names);
		} catch (Exception e) {
			return names;
		}
	}

	public StoreProviderType getStoreType() {
		return StoreProviderType.Berkeley_4File;
	}
	
	public void cleanBeforeStart() {
		
	}

}
