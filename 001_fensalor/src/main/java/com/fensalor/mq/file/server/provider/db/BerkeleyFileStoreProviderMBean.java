/*
 * Management interface for a file store provider backed by named databases. It exposes the store
 * directory, a no-sync commit flag and the cache size as attributes. It also lists and removes
 * databases and runs maintenance actions: log cleaning, memory eviction, forced or normal
 * checkpoints, and sync. Each of these operations can fail with FileStoreException.
 */
package com.fensalor.mq.file.server.provider.db;

import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.store.ManagedStoreProviderMBean;

public interface BerkeleyFileStoreProviderMBean extends ManagedStoreProviderMBean {
	public String getStoreDirectory();

	public void setStoreDirectory(String dir);

	public boolean getTransactionCommitWriteNoSync();

	public void setTransactionCommitWriteNoSync(boolean flag);

	public long getCacheSize();

	public void setCacheSize(long cacheSize);

	public String[] getDatabaseNames();

	public void removeDatabase(String name) throws FileStoreException;

	public void cleanLog() throws FileStoreException;

	public void evictMemory() throws FileStoreException;

	public void checkpoint(boolean force) throws FileStoreException;

	public void sync() throws FileStoreException;

}
