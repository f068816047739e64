/*
 * Holds the settings of a Berkeley-type store provider as string properties in the inherited
 * StoreProviderConfig, each keyed by one of the TAG_ constants. Setters turn booleans and longs
 * into text with String.valueOf before calling addProperty. Getters parse that text back from
 * getProperty, so every value round-trips through its string form. The numeric getters fall back
 * to a DEF_ constant when the property is absent, while the boolean getters yield false when it is
 * absent.
 */
package com.fensalor.mq.store.db;

import com.fensalor.mq.store.StoreProviderConfig;
import com.fensalor.mq.store.StoreProviderType;

public class BerkeleyStoreProviderConfig extends StoreProviderConfig {
	/**
	 * getCacheSize returns this when no CacheSize property is stored.
	 */
	public static final long DEF_CACHE_SIZE = 20480L;
	
	/**
	 * Floor used by setCacheSize: any smaller request is raised to this value.
	 */
	public static final long MIN_CACHE_SIZE = 512L;
	
	public static final long DEF_LOG_MAX = 10240L;
	
	public static final boolean DEF_TXN_NOSYNC = false;
	
	public static final boolean DEF_TXN_WRITE_NOSYNC = true;
	
	public static final boolean DEF_XA_SUPPORTED = false;
	
	public static final boolean DEF_TXN_SUPPORTED = true;
	
	public static final boolean DEF_DEFFERRED_WRITE = false;
	
	public static final boolean DEF_TEMPORARY = false;
	
	public static final String DEF_STORE_DIR = "store/persisent";
	
	public static final String DEF_CONFIG_FILE = "config/je.properties";


	/**
	 * Property keys under which addProperty stores values and getProperty finds them. Changing one
	 * of these strings makes the getters miss values stored under the old text.
	 */
	public static final String TAG_STORE_DIR = "StoreDirectory";
	
	public static final String TAG_TXN_NO_SYNC = "TransactionCommitNoSync";

	public static final String TAG_TXN_WRITE_NO_SYNC = "TransactionCommitWriteNoSync";

	public static final String TAG_CACHE_SIZE = "CacheSize";
	
	public static final String TAG_CFG_FILE = "ConfigFileName";
	
	public static final String TAG_XA_SUPPORTED = "XASupported";
	
	public static final String TAG_TXN_SUPPORTED = "TxnSupported";
	
	public static final String TAG_LOG_FILE_MAX = "LogFileMax";

	public static final String TAG_DEFFERRED_WRITE = "DefferredWrite";

	public static final String TAG_TEMPORARY = "Temporary";
	
	private static final long serialVersionUID = -3659781267761024746L;

	public BerkeleyStoreProviderConfig(String name, String desc, String jndiName) {
		// Fixes the provider type to StoreProviderType.Berkeley, so callers supply only the name,
		// description and JNDI name.
		super(name, desc, StoreProviderType.Berkeley, jndiName);
	}
	
	public void setStoreDirectory(String dir) {
		this.addProperty(TAG_STORE_DIR, dir);
	}

	public String getStoreDirector() {
		return this.getProperty(TAG_STORE_DIR);
	}

	public void setTransactionCommitNoSync(boolean sync) {
		this.addProperty(TAG_TXN_NO_SYNC, String.valueOf(sync));
	}

	public boolean isTransactionCommitWriteNoSync() {
		// Boolean.valueOf(String) is true only for a case-insensitive "true", so a missing or
		// malformed property reads as false. The same holds for every boolean getter here.
		return Boolean.valueOf(this.getProperty(TAG_TXN_WRITE_NO_SYNC));
	}
		
	public void setTransactionCommitWriteNoSync(boolean sync) {
		this.addProperty(TAG_TXN_WRITE_NO_SYNC, String.valueOf(sync));
	}

	public boolean isTransactionCommitNoSync() {
		return Boolean.valueOf(this.getProperty(TAG_TXN_NO_SYNC));
	}
	
	public void setTxnSupported(boolean support) {
	    this.addProperty(TAG_TXN_SUPPORTED, String.valueOf(support));
	}

	public boolean isTxnSupported() {
	   return Boolean.valueOf(this.getProperty(TAG_TXN_SUPPORTED));
	}
	
	public void setXASupported(boolean support) {
	    this.addProperty(TAG_XA_SUPPORTED, String.valueOf(support));
	}

	public boolean isXASupported() {
	   return Boolean.valueOf(this.getProperty(TAG_XA_SUPPORTED));
	}

	public void setLogFileMax(long len) {
		this.addProperty(TAG_LOG_FILE_MAX, String.valueOf(len));
    }

	public long getLogFileMax() {
		String len = this.getProperty(TAG_LOG_FILE_MAX);
		// A stored "10240" parses to 10240 and an absent value gives DEF_LOG_MAX. Text that is not
		// a decimal long makes Long.valueOf throw NumberFormatException.
		return len == null ? DEF_LOG_MAX : Long.valueOf(len);
	}
	
	public void setDefferedWrite(boolean deferred) {
		this.addProperty(TAG_DEFFERRED_WRITE, String.valueOf(deferred));
	}
	
	public boolean isDefferedWrite() {
		return Boolean.valueOf(this.getProperty(TAG_DEFFERRED_WRITE));
	}  

	public void setTemporary(boolean temporary) {
		this.addProperty(TAG_TEMPORARY, String.valueOf(temporary));
	}
	
	public boolean isTemporary() {
		return Boolean.valueOf(this.getProperty(TAG_TEMPORARY));
	}
	
	public void setCacheSize(long cacheSize) {
		// setCacheSize(100) stores "512", while setCacheSize(20480) stores "20480". Negative
		// values are raised to 512 as well.
		if(cacheSize < MIN_CACHE_SIZE)
			cacheSize = MIN_CACHE_SIZE;
		this.addProperty(TAG_CACHE_SIZE, String.valueOf(cacheSize));
	}

	public long getCacheSize() {
		String cacheSize = this.getProperty(TAG_CACHE_SIZE);
		return cacheSize == null ? DEF_CACHE_SIZE : Long.valueOf(cacheSize);
	}
	
	public void setConfigFileName(String configFile) {
		this.addProperty(TAG_CFG_FILE, configFile);
	}

	public String getConfigFileName() {
		return this.getProperty(TAG_CFG_FILE);
    }
}
