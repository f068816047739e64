/*
 * Management interface for a DBM-type store provider. It exposes the directory, the truncation
 * switch, the size threshold, the interval and the DBM-version flag as read/write attributes.
 */
package com.fensalor.mq.store.file;

import com.fensalor.mq.store.ManagedStoreProviderMBean;

public interface DBMStoreProviderMBean extends ManagedStoreProviderMBean {
	String getStoreDirectory();

	void setStoreDirectory(String storeDirectory);

	boolean isEnableTruncation();

	void setEnableTruncation(boolean enableTruncation);
	
	int getTruncationIntervalMinute();
	
	void setTruncationIntervalMinute(int truncationIntervalMinute);
	
	// Truncation happens if the file size exceeds this size in megabytes
	int getTruncationSizeMega();

	void setTruncationSizeMega(int size);
	
	boolean isUseNewDBMVersion();
	
	void setUseNewDBMVersion(boolean useNewDBM);
}
