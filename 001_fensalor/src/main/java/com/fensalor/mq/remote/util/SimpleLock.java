/*
 * A non-reentrant lock made from a one-permit semaphore. It does not track an owner, so any thread
 * may unlock it.
 */
package com.fensalor.mq.remote.util;

import java.util.concurrent.Semaphore;

public class SimpleLock extends AbstractLock {

	private Semaphore sync = new Semaphore(1);

	@Override
	public void lock() {
		try {
			sync.acquire();
		} catch (InterruptedException e) {
			// Interruption while waiting for the permit is rethrown unchecked, and no permit is
			// taken.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void unlock() {
		sync.release();
	}

	@Override
	public boolean tryLock() {
		return sync.tryAcquire();
	}
}
