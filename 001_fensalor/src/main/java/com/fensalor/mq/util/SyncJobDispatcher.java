package com.fensalor.mq.util;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs queued jobs one at a time, in insertion order, on at most one worker thread at a time; a
 * new thread starts only when none is processing.
 */
public class SyncJobDispatcher implements Runnable {
	private final Lock lock = new ReentrantLock();
	private boolean processing = false;

	protected void startThread(Runnable r) {
		new Thread(r).start();
	}

	protected final LinkedList<Runnable> list = new LinkedList<Runnable>();

	/**
	 * Returns the queue length after adding, counting this job.
	 */
	public int addJob(Runnable r) {
		this.lock.lock();
		try {
			this.list.addLast(r);
			// Set under the lock so concurrent callers start only one worker.
			if (!this.processing) {
				this.processing = true;
				this.startThread(this);
			}

			return this.list.size();
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Clearing processing only while holding the lock with the queue empty stops a job added in
	 * between from being left without a worker.
	 */
	public void run() {
		while (true) {
			if (this.processOne()) {
				continue;
			}

			this.lock.lock();
			try {
				// jobs added meanwhile are picked up by this same thread
				if (this.list.size() != 0) {
					continue;
				}

				this.processing = false;
			} finally {
				this.lock.unlock();
			}

			return;
		}
	}

	/**
	 * Runs the job outside the lock so addJob is not blocked; an exception from a job is reported
	 * and the worker goes on to the next job.
	 */
	protected boolean processOne() {
		Object r = null;
		this.lock.lock();

		Runnable job;
		try {
			if (this.list.size() <= 0) {
				return false;
			}

			job = this.list.removeFirst();
		} finally {
			this.lock.unlock();
		}

		try {
			job.run();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return true;
	}
}
