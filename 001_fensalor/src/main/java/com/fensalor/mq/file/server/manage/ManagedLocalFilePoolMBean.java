/*
 * Local pool view that adds a delete flag and a receive-times count as read-write attributes.
 */
package com.fensalor.mq.file.server.manage;

import com.fensalor.mq.config.file.LocalFilePoolConfig;

public interface ManagedLocalFilePoolMBean extends
		ManagedFilePoolMBean<LocalFilePoolConfig> {

	public boolean isDelete();
	
	public void setDelete(boolean delete);
	
	public int getReceiveTimes();
	
	public void setReceiveTimes(int times);

}
