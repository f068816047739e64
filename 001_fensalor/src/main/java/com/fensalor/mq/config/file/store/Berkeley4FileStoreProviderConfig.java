/*
 * Describes a Berkeley_4File store provider, passing id, name and directory to StoreProviderConfig
 * and recording each later setting as a named string property through addProperty. The DEF_
 * constants are defaults that callers can use, and MIN_CACHE_SIZE is a lower bound that
 * setCacheSize enforces.
 */
package com.fensalor.mq.config.file.store;

import com.fensalor.mq.store.StoreProviderConfig;
import com.fensalor.mq.store.StoreProviderType;

public class Berkeley4FileStoreProviderConfig extends StoreProviderConfig {

	public final static boolean DEF_TXN_WRITE_NOSYNC = true;
	public final static long DEF_CACHE_SIZE = 20 * 1024;
	public final static long MIN_CACHE_SIZE = 10 * 1024;
	public final static String DEF_STORE_DIR ="store/pool/berkeley";
	private static final long serialVersionUID = -8025947244518855993L;

	public Berkeley4FileStoreProviderConfig(String id, String name,
			String storeDir) {
		super(id, name, StoreProviderType.Berkeley_4File, storeDir);
	}

	public void setStoreDirectory(String storeDir){
		addProperty("StoreDirectory", storeDir);
	}
	
	public void setTransactionCommitWriteNoSync(boolean writeNoSync){
		// The boolean is recorded as the text "true" or "false", because properties are held as
		// strings.
		addProperty("TransactionCommitWriteNoSync", String
				.valueOf(writeNoSync));
	}
	
	public void setCacheSize(long cacheSize) {
		// Sizes below the minimum are raised rather than rejected: setCacheSize(5000) records
		// "10240", while setCacheSize(20480) records "20480" unchanged.
		if(cacheSize<MIN_CACHE_SIZE){
			cacheSize = MIN_CACHE_SIZE;
		}
		addProperty("CacheSize", String.valueOf(cacheSize));
	}
	
}
