/*
 * Runtime environment that obtains persistent adapters from the current RecordStoreManager and
 * creates a new logger per request.
 */
package com.fensalor.mq.record;

import com.fensalor.mq.record.env.Logger;
import com.fensalor.mq.record.env.RuntimeEnv;
import com.fensalor.mq.record.repository.persistent.PersistentAdapter;

/**
 * RuntimeEnv implement
 */
public final class RecordRuntimeEnv extends RuntimeEnv{
	
	@Override
	public PersistentAdapter createPersistentAdapter(String type, String name)
			throws Exception {
		// Needs a RecordStoreManager to have been constructed and started, since getInstance
		// returns the one built last and its providers are registered in startService.
		return RecordStoreManager.getInstance().createPersistentAdapter(type,name);
	}

	@Override
	public Logger getLogger(String nameSpace) {
		return new FensalorLogger(nameSpace);
	}
}
