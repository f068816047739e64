/*
 * Timer entry that TimeoutManager links into one of its slot lists. setTimeout with a positive
 * value reschedules it, while zero or less only unlinks it; onTimeout runs on the manager thread.
 */
package com.fensalor.mq.remote.util.timeout;

public abstract class TimeoutHandle {
	void free() {
		this.next = null;
		this.prev = null;
		this.list = null;
	}
	
	private final TimeoutManager manager;
	TimeoutList list = null;
	TimeoutHandle prev = null;
	TimeoutHandle next = null;
	long remain_timeout;
	
	public TimeoutHandle() {
		this.manager = TimeoutManager.getInstance();
	}
	
	public TimeoutHandle(long timeout) {
		this.manager = TimeoutManager.getInstance();
		setTimeout(timeout);
	}
	
	public void setTimeout(long timeout) {
		manager.manage(this, timeout);
	}
	
	public abstract void onTimeout();

}
