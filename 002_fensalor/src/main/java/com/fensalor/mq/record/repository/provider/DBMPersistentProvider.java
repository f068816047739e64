/*
 * Keeps each named message store in its own DBM file under one directory. It creates and opens one
 * DBMPersistentAdapter per name and closes them all together in close.
 */
package com.fensalor.mq.record.repository.provider;

import com.fensalor.mq.record.repository.persistent.DBMPersistentAdapter;
import com.fensalor.mq.record.repository.persistent.PersistentAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 使用Java DBM文件存储消息的消息存储提供者。
 * 
 */

public final class DBMPersistentProvider implements RecordPersistentProvider {

	private final Map<String, PersistentAdapter> adapters;
	private final String storeDir;

	public DBMPersistentProvider(String storeDir) {
		this.storeDir = storeDir;
		this.adapters = new HashMap<String, PersistentAdapter>();
	}

	@Override
	public PersistentAdapter createPersistentAdapter(String name)
			throws Exception {
		// The name orders maps to storeDir/orders.db; the directory itself is not created here.
		File file = new File(storeDir, name + ".db");
		synchronized (adapters) {
			if (adapters.containsKey(name)) {
				throw new IllegalArgumentException("Dups name:" + name);
			}
			PersistentAdapter adapter = new DBMPersistentAdapter(name, file);
			// Opened before registration, so a failed open leaves the name free for a retry.
			adapter.open();
			adapters.put(name, adapter);
			return adapter;
		}
	}

	@Override
	public void close() {
		synchronized (adapters) {
			for (PersistentAdapter adapter : adapters.values()) {
				adapter.close();
			}
		}
	}

}
