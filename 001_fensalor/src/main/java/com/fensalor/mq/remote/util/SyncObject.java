/*
 * Base for objects guarded by a Lock that can be shared. createLock takes the holder's lock if it
 * is an ISync, otherwise the holder itself if it is a Lock. Only when neither applies, including a
 * null holder, does it create a new ReentrantLock. Objects built from the same holder therefore
 * serialize on one lock.
 */
package com.fensalor.mq.remote.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SyncObject implements ISync {
	protected final Lock sync;

	protected SyncObject(Object lockHolder) {
		this.sync = createLock(lockHolder);
	}

	protected SyncObject() {
		this(null);
	}

	public void lock() {
		sync.lock();
	}

	public void unlock() {
		sync.unlock();
	}

	public Lock getSyncLock() {
		return sync;
	}

	protected static Lock createLock(Object lockHolder) {
		Lock sync = null;
		if (lockHolder != null) {
			if (lockHolder instanceof ISync) {
				sync = ((ISync) lockHolder).getSyncLock();
			}
			// Also covers an ISync whose getSyncLock returned null.
			if (sync == null && lockHolder instanceof Lock) {
				sync = (Lock) lockHolder;
			}
		}
		if (sync == null) {
			sync = new ReentrantLock();
		}
		return sync;
	}
}
