/*
 * Describes a DBM_4File store provider, passing id, name and directory to StoreProviderConfig and
 * recording the unit size and directory as named string properties.
 */
package com.fensalor.mq.config.file.store;

import com.fensalor.mq.store.StoreProviderConfig;
import com.fensalor.mq.store.StoreProviderType;

public class DBM4FileStoreProviderConfig extends StoreProviderConfig {

	private static final long serialVersionUID = -7241705431370471089L;
	public final static long DEF_UNIT_MAX = 4 * 1024;
	public final static String DEF_STORE_DIR ="store/pool/dbm";
	public DBM4FileStoreProviderConfig(String id, String name,
			String storeDir) {
		super(id, name, StoreProviderType.DBM_4File, storeDir);
	}

	public void setUnitMaxSize(long size) {
		// No lower bound is applied here, so zero or negative sizes are recorded as given.
		addProperty("UnitMaxSize", String.valueOf(size));
	}

	public void setStoreDirectory(String storeDir) {
		addProperty("StoreDirectory", storeDir);
	}
}
