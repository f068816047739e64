package com.fensalor.mq.remote.util;

public interface IStateSourceMBean {
	/**
	 * 返回可读0x1，可写0x2，关闭0x4
	 */
	int getState();

	/**
	 * 返回一个特定的状态 READABLE = 1; WRITABLE = 2; CLOSED = 4;
	 */
	boolean getState(int mask);
}
