/*
 * Gives no persistence: one shared instance hands every store name the same NonPersistentAdapter,
 * with no duplicate check, and close has nothing to release.
 */
package com.fensalor.mq.record.repository.provider;

import com.fensalor.mq.record.repository.persistent.NonPersistentAdapter;
import com.fensalor.mq.record.repository.persistent.PersistentAdapter;

/**
 * 
 * 不使用持久存储消息数据的消息存储提供者。同一实例被用于所有需要的队列。
 * 
 */
public final class NonPersistentProvider implements RecordPersistentProvider {

	/**
	 * Private so that INSTANCE stays the only object.
	 */
	private NonPersistentProvider() {
	}

	public static final NonPersistentProvider INSTANCE = new NonPersistentProvider();

	@Override
	public PersistentAdapter createPersistentAdapter(String storeName) {
		return NonPersistentAdapter.INSTANCE;
	}

	@Override
	public void close() {
	}

}
