package com.fensalor.mq.file.server.provider.dbm;

import com.fensalor.mq.store.ManagedStoreProviderMBean;

/**
 * Dbm文件存储管理接口
 *
 */
public interface DBMFileStoreProviderMBean extends ManagedStoreProviderMBean {

	/**
	 * 获取dbm存储的存放目录
	 * @return dbm的根目录
	 */
	public String getStoreDirectory();

	/**
	 * 设置dbm存储的存放目录
	 * @param storeDirectory
	 */
	public void setStoreDirectory(String storeDirectory);

	/**
	 * 获取dbm存储的最大大小
	 * @return
	 */
	public long getUnitMaxSize();

	/**
	 * 设置dbm存储的最大大小
	 * @param unitMaxSize
	 */
	public void setUnitMaxSize(long unitMaxSize);

}
