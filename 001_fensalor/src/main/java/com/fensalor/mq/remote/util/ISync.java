/*
 * Exposes an object's guarding Lock so other objects can share it.
 */
package com.fensalor.mq.remote.util;

import java.util.concurrent.locks.Lock;

public interface ISync {
	Lock getSyncLock();
}
