/*
 * Management interface for a Berkeley-type store provider. It adds attributes that match the keys
 * of BerkeleyStoreProviderConfig to ManagedStoreProviderMBean. It also adds two maintenance
 * operations, cleanLog and evictMemory, which report failure as MessageStoreException.
 */
package com.fensalor.mq.store.db;

import com.fensalor.mq.store.ManagedStoreProviderMBean;
import com.fensalor.mq.store.MessageStoreException;

public interface BerkeleyStoreProviderMBean extends ManagedStoreProviderMBean {
	// Store directory
	String getStoreDirectory();

	void setStoreDirectory(String dir);

	boolean getTransactionCommitNoSync();

	void setTransactionCommitNoSync(boolean sync);

	boolean getTransactionCommitWriteNoSync();

	void setTransactionCommitWriteNoSync(boolean sync);

	/**
	 * Mirrors the CacheSize property; the config class's setter raises values below MIN_CACHE_SIZE
	 * to 512.
	 */
	long getCacheSize();

	void setCacheSize(long size);

	String[] getDatabaseNames();
	
	String getConfigFileName();
	
	void setConfigFileName(String configFile);
	
	// Cleans the log files in the JE environment that have a low utilization
	void cleanLog() throws MessageStoreException;
	
	// Evicts the JE in-memory cache
	void evictMemory() throws MessageStoreException;
	
	boolean isTxnSupported();
	
	void setTxnSupported(boolean support);
	
	long getLogFileMax();

	void setLogFileMax(long len);
	
	boolean isDefferredWrite();
	
	void setDefferredWrite(boolean deferred);
	
	boolean isTemporary();
	
	void setTemporary(boolean temporary);
	
	boolean isXASupported();
	
	void setXASupported(boolean support);
}
