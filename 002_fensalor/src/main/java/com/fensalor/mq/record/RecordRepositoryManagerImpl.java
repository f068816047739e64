/*
 * Keeps named record repositories in a map guarded by one lock object, creating, looking up,
 * deleting and closing them; delete and close both drop the entry, so the name can be created
 * again afterwards.
 */
package com.fensalor.mq.record;

import com.fensalor.mq.record.env.Logger;
import com.fensalor.mq.record.env.RuntimeEnv;
import com.fensalor.mq.record.repository.RecordRepository;
import com.fensalor.mq.record.repository.RecordRepositoryImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * RecordRepositoryManger implement
 */
public class RecordRepositoryManagerImpl implements RecordRepositoryManager {

	private final RuntimeEnv env = RuntimeEnv.getEnv();
	private final Map<String,RecordRepository> repositories;
	/**
	 * Every access to repositories synchronizes on this object, since HashMap is not thread-safe.
	 */
	private final Object lock = new Object();

	private final Logger log;
	
	public RecordRepositoryManagerImpl(){
		this.repositories = new HashMap<String,RecordRepository>();
		log = env.getLogger(RecordRepositoryManagerImpl.class.getName());
	}
	
	public RecordRepository createRepository(String name,RecordRepositoryPolicy recordRepositoryPolicy)
			throws Exception{
		RecordRepositoryImpl impl;
		synchronized (lock) {
			// A name already in the map is rejected with IllegalArgumentException rather than
			// replaced.
			if (repositories.containsKey(name)){
				throw new IllegalArgumentException("Dups name:"+name);
			}
			impl = new RecordRepositoryImpl(name,recordRepositoryPolicy);
			repositories.put(name, impl);
		}
		return impl;
	}

	public boolean deleteRepository(String name) {
		synchronized (lock) {
			RecordRepository impl = repositories.remove(name);
			if (impl!= null){
				// The repository's delete is called here, whereas closeRepository only calls close
				// on it.
				impl.delete();
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * @see com.fensalor.mq.record.RecordRepositoryManager#getRepository(java.lang.String)
	 */
	public RecordRepository getRepository(String name) {
		synchronized (lock) {
			return repositories.get(name);
		}
	}

	public boolean closeRepository(String name) {
		synchronized (lock) {
			RecordRepository impl = repositories.remove(name);
			if (impl!= null){
				impl.close(null);
				return true;
			}else{
				return false;
			}
		}
	}

	public void closeRepositories() {
		synchronized (lock) {
			// Every repository is closed before the map is cleared, all while holding the lock.
			for (RecordRepository impl : repositories.values()) {
				impl.close(null);
			}
			repositories.clear();
		}
	}
}
