/*
 * Stores the settings of a DBM-type store provider as string properties in the inherited
 * StoreProviderConfig, through setters only. The keys are literal strings that match the attribute
 * names of DBMStoreProviderMBean, and int and boolean values are written with String.valueOf.
 */
package com.fensalor.mq.store.file;

import com.fensalor.mq.store.StoreProviderConfig;
import com.fensalor.mq.store.StoreProviderType;

public class DBMStoreProviderConfig extends StoreProviderConfig {
	private static final long serialVersionUID = -1566426480682727669L;
	
	/**
	 * Default values declared for the DBM settings. The setters here do not apply them, so a
	 * setting never set has no property at all.
	 */
	public static final boolean DEF_NEW_VERSION = true;
	
    public static final boolean DEF_TRUNCATION_ENABLE = false;
    
    public static final int DEF_TRUNCATION_SIZE = 500;
    
    public static final int DEF_TRUNCATION_MINUTE = 30;
    
    public static final String DEF_STORE_DIR = "store/jms";

	public DBMStoreProviderConfig(String name, String desc, String jndiName) {
		super(name, desc, StoreProviderType.DBM, jndiName);
	}

    public void setStoreDirectory(String storeDirectory) {
        this.addProperty("StoreDirectory", storeDirectory);
    }

    public void setEnableTruncation(boolean enableTruncation) {
        this.addProperty("EnableTruncation", String.valueOf(enableTruncation));
    }

    public void setTruncationSizeMega(int size) {
        this.addProperty("TruncationSizeMega", String.valueOf(size));
    }
    
    public void setUseNewDBMVersion(boolean useNewDBM) {
        this.addProperty("UseNewDBMVersion", String.valueOf(useNewDBM));
    }

    public void setTruncationIntervalMinute(int truncationIntervalMinute) {
        this.addProperty("TruncationIntervalMinute", String.valueOf(truncationIntervalMinute));
    }    	
}
