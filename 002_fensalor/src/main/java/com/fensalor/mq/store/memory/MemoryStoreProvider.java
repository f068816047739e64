/*
 * Service that hands out a new, empty MemoryStore for each store request, under a fixed service
 * name and reporting the Memory store type.
 */
package com.fensalor.mq.store.memory;

import com.fensalor.mq.store.ManagedStoreProvider;
import com.fensalor.mq.store.MessageStore;
import com.fensalor.mq.store.MessageStoreException;
import com.fensalor.mq.store.MessageStoreProvider;
import com.fensalor.mq.store.StoreProviderType;

public class MemoryStoreProvider extends ManagedStoreProvider implements
		MemoryMessageStoreProviderMBean, MessageStoreProvider {
	/**
	 * Both constructors register under this name.
	 */
	private static String SERVICE_NAME = "MemoryMessageStoreProvider";

	public MemoryStoreProvider(String description) {
		super(SERVICE_NAME, description);
	}
	
	public MemoryStoreProvider() {
		super(SERVICE_NAME);
	}

	/**
	 * The name and both string arguments are ignored; each call yields a separate store sharing no
	 * messages with others.
	 */
	public MessageStore createMessageStore(String name, String arg1, String arg2) throws MessageStoreException {
		return new MemoryStore();
	}

	public StoreProviderType getStoreType() {
		return StoreProviderType.Memory;
	}
}
