package com.fensalor.mq.record.repository.provider;

import com.fensalor.mq.record.repository.persistent.PersistentAdapter;

/**
 * 
 * 消息仓库记录持久可能提供者接口。
 * 
 */
public interface RecordPersistentProvider {

	/**
	 * 
	 * 创建消息存储适配器.
	 * 
	 * @param storeName
	 *            要创建的消息存储的名称。
	 * @return 消息存储适配器.
	 * @throws Exception
	 *             如果无法创建该名称的消息存储适配器，则抛出异常.
	 */
	PersistentAdapter createPersistentAdapter(String storeName)
			throws Exception;

	/**
	 *
	 * 以后不再使用存储管理器时调用.
	 */
	void close();

}
