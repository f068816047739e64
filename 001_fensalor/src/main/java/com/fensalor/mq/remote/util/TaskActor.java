/*
 * Runs a batch of work on a thread from Env. At most one run is active at a time. notifyExcute
 * marks work as pending and starts a thread only when none is running. The run loop keeps calling
 * executeTasks while work is pending and calls cleanup once the actor is closed.
 */
package com.fensalor.mq.remote.util;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Env;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TaskActor implements Runnable {
	public static final boolean DEBUG = false;

	private static final Logger logger = Env.env.getLogger(TaskActor.class);

	private AtomicBoolean needRun = new AtomicBoolean(false);
	private AtomicBoolean running = new AtomicBoolean(false);
	private AtomicBoolean closed = new AtomicBoolean(false);


	public boolean isClosed() {
		return closed.get();
	}

	public void close() {
		if (closed.compareAndSet(false, true)) {
			// Closing forces one more pass, so cleanup runs even when no work is pending.
			notifyExcute();
		}
	}

	public void notifyExcute() {
		needRun.set(true);
		if (running.compareAndSet(false, true)) {
			// If the thread cannot start, running is reset so a later notification can try again.
			// needRun stays true.
			boolean success = false;
			try {
				Env.env.startThread(this);
				success = true;

			} catch (Throwable t) {
				logger.error(t);

			} finally {
				if (!success) {
					running.set(false);
				}
			}

		}

	}

	public boolean isRunning() {
		return running.get();
	}

	protected abstract boolean executeTasks();

	protected abstract void cleanup();


	private volatile Thread currentRuningThread = null;

	public final void run() {
		while (true) {
			assert running.get();
			// Clearing needRun before executing means a notification that arrives during
			// executeTasks sets it again and causes another pass. Exceptions are logged and do not
			// stop the loop.
			while (needRun.compareAndSet(true, false)) {
				try {
					while (executeTasks()) {
					}
				} catch (Throwable t) {
					logger.error(t);

				}
			}
			// This check happens on every pass that ends while the actor is closed.
			if (isClosed()) {
				cleanup();
			}
			// A notifier that set needRun while running was still true skipped starting a thread,
			// so this thread must pick up that request itself.
			running.set(false);
			// restart if a new run was requested after the loop above ended
			if (needRun.get() && running.compareAndSet(false, true)) {
				continue;
			}
			break;
		}
	}
}
