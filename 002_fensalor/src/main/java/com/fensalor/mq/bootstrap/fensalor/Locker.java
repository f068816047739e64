package com.fensalor.mq.bootstrap.fensalor;

public interface Locker {

	/**
	 * Suspend is reported while tryLock waits on a suspend request before acquiring.
	 */
	enum State{
		Free			// 释放状态
		,Acquiring	// 获取锁中
		,Acquired	// 已获取锁
		,Suspend
	}

	/**
	 * 尝试获取锁，获取不到一直尝试。直到成功或者适当的时机打断（成功后，如果有可能一直持锁）
	 * @return 是否成功获取到锁
	 * @throws IllegalStateException 已在尝试加锁时再次调用
	 */
	boolean tryLock();

	/**
	 * 打断获取锁的尝试循环，直到释放锁。在合适的机会可调用重新打开锁来恢复获取锁的尝试。
	 * （这一般在停止路由器之类的服务用，该操作只是一个提示停止尝试获取锁）
	 */
	void breakLock();

	/**
	 * 打开锁允许尝试获取锁。
	 */
	void openLock();
	
	/**
	 * 挂起一定时间挂起，再上锁. <tt>0</tt> 不挂起
	 * @param time 等待的时间，小于0为永久
	 */
	void suspend(int time);
	
	/**
	 * lock state
	 */
	State lockState();
	
}
