/*
 * Common state for the failover wrappers: each instance gets a process-wide id from a shared
 * counter and keeps its session adapter and destination. It also owns a lock with one condition,
 * so threads waiting for a replacement object can be woken.
 */
package com.fensalor.jms.client.failover;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Destination;

public abstract class BaseObject {
	private static final AtomicInteger idGenerator = new AtomicInteger(0);
	protected final int id;
	protected final Destination destination;
	protected final JMSSessionAdapter sessionAdapter;
	protected final Lock lock;
	protected final Condition cond;
	protected final AtomicBoolean closed;

	protected BaseObject(JMSSessionAdapter sessionAdapter,
			final Destination destination) {
		this.id = idGenerator.getAndIncrement();
		this.sessionAdapter = sessionAdapter;
		this.destination = destination;
		this.lock = new ReentrantLock();
		this.cond = lock.newCondition();
		this.closed = new AtomicBoolean(false);
	}

	int getId() {
		return id;
	}

	/**
	 * Wakes every thread parked on cond; the lock must be held to call signalAll, otherwise the
	 * condition throws IllegalMonitorStateException.
	 */
	void single() {
		lock.lock();

		try {
			cond.signalAll();
		} finally {
			lock.unlock();
		}
	}

	static void checkDestination(final Destination destination) {
		if (destination == null) {
			throw new NullPointerException("Null Destination.");
		}
	}

}
