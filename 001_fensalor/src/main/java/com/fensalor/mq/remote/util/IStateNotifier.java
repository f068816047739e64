/*
 * Callback interface that receives the new state bit mask whenever a change is reported.
 */
package com.fensalor.mq.remote.util;

public interface IStateNotifier {
	/**
	 * 通知状态发生变化
	 */
	void notifyStateChanged(int newState);
}
