/*
 * Locker for lock mode "none": tryLock succeeds at once, other calls do nothing, and the state
 * always reads Acquired.
 */
package com.fensalor.mq.bootstrap.fensalor;

public final class NonLocker implements Locker {
	
	public static final Locker instance = new NonLocker();

	private NonLocker() {}
	
	@Override
	public boolean tryLock() {
		return true;
	}

	@Override
	public void breakLock() {}

	@Override
	public void openLock() {}
	
	@Override
	public void suspend(int time) {}
	
	@Override
	public State lockState() {
		return State.Acquired;
	}

}
