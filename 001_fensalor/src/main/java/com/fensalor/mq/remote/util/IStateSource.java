package com.fensalor.mq.remote.util;

public interface IStateSource extends IStateSourceMBean {
	/**
	 * 添加状态变化监听器
	 * 
	 * @param l
	 */
	void addStateNotifier(IStateNotifier l);

	/**
	 * 删除状态变化监听器
	 * 
	 * @param l
	 */
	void removeStateNotifier(IStateNotifier l);

	/**
	 * 等待进入指定的状态之一
	 * 
	 * @param mask
	 *            等待的状态,为下面的状态之一 READABLE = 1; WRITABLE = 2; CLOSED = 4; CONNECTED
	 *            = 8; FINAL_CLOSED = 16;
	 * @param timeout
	 *            等待的超时时间(ms)
	 * @return 是否成功的等到指定的状态
	 * @throws InterruptedException
	 */
	boolean waitState(int mask, long timeout) throws InterruptedException;

	/**
	 * 等待进入指定的状态之一
	 * 
	 * @param mask
	 *            等待的状态,为下面的状态之一 READABLE = 1; WRITABLE = 2; CLOSED = 4; CONNECTED
	 *            = 8; FINAL_CLOSED = 16;
	 * @return 是否成功的等到指定的状态
	 * @throws InterruptedException
	 */
	boolean waitState(int mask) throws InterruptedException;
}
