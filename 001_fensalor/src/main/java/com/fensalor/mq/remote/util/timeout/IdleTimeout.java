/*
 * Calls onIdleTimeout only after the object has stayed unused for timeout ms. enterUsing and
 * leaveUsing keep a use count; the handle is cancelled when the count leaves zero and rearmed when
 * it returns to zero.
 */
package com.fensalor.mq.remote.util.timeout;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class IdleTimeout {
	protected long timeout = 0;
	protected final AtomicInteger using_counter = new AtomicInteger(0);
	protected final TimeoutHandle handle = new TimeoutHandle() {
		@Override
		public void onTimeout() {
			// Rechecks the count because a use may have begun after the handle was armed.
			if(using_counter.get() == 0){
				onIdleTimeout();
			}
		}
	};
	
	public IdleTimeout() {
	}
	
	public IdleTimeout(long timeout) {
		setTimeout(timeout);
	}
	
	public int getUsingCount(){
		return using_counter.get();
	}
	
	public long getTimeout() {
		return timeout;
	}
	
	//进入使用
	public void enterUsing() {
		if(using_counter.incrementAndGet() == 1){
			handle.setTimeout(0);
		}
	}
	
	public void close() {
		timeout = 0;
		handle.setTimeout(0);
	}
	
	
	//离开使用，该行为如果导致空闲，可能触发超时动作
	public void leaveUsing() {
		if(using_counter.decrementAndGet() == 0){
			handle.setTimeout(timeout);
		}
	}
	
	public void setTimeout(long timeout){
		// The enter and leave pair rearms the handle with the new value if the object is idle.
		enterUsing();
		this.timeout = timeout;
		leaveUsing();
	}
	
	public abstract void onIdleTimeout();
	
}
