/*
 * A phantom reference that runs cleanup after its referent has been garbage collected. Each
 * instance is linked into a static doubly linked list, which keeps the reference itself strongly
 * reachable so the collector can enqueue it. A daemon monitor thread blocks on the shared queue
 * and calls release on each enqueued reference. release can also be called directly. In either
 * case it runs at most once per instance, unlinks the reference, then calls the subclass's
 * releaseReference.
 */
package com.fensalor.mq.remote.util;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Env;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Releaser extends PhantomReference {

	static final Logger logger = Env.env.getLogger(Releaser.class);

	static final ReferenceQueue queue = new ReferenceQueue();
	static final ReentrantLock sync = new ReentrantLock();
	static Releaser first = null;
	static Releaser last = null;

	/**
	 * Assumes r is currently linked. release guarantees this by calling it only once per instance.
	 */
	private static void removeRef(Releaser r) {
		sync.lock();
		try {
			if (r == first) {
				first = r.next;
				if (first == null) {
					last = null;
				} else {
					first.prev = null;
				}
			} else if (r == last) {
				last = r.prev;
				if (last == null) {
					first = null;
				} else {
					last.next = null;
				}
			} else {
				r.prev.next = r.next;
				r.next.prev = r.prev;
			}

		} finally {
			sync.unlock();
		}
		r.next = null;
		r.prev = null;
	}

	/**
	 * New references are pushed at the head of the list.
	 */
	private static void addRef(Releaser r) {
		sync.lock();
		try {
			if (first == null) {
				last = r;
				first = r;
				r.next = null;
				r.prev = null;
			} else {
				r.prev = null;
				r.next = first;
				first.prev = r;
				first = r;
			}
		} finally {
			sync.unlock();
		}
	}

	static {
		// The thread is started once, when the class is initialized. A Throwable escaping release
		// is logged and ends the monitor loop.
		Thread t = new Thread("Release-Monitor") {
			@Override
			public void run() {
				try {
					logger.info("ReleaseMonitor start.");
					while (true) {
						Releaser r = (Releaser) queue.remove();
						r.release();
					}
				} catch (Throwable t) {
					logger.error(t);
				}
			}
		};
		t.setDaemon(true);
		t.setPriority(Thread.NORM_PRIORITY + 3);
		t.start();
	}

	Releaser prev;
	Releaser next;

	protected Releaser(Object o) {
		super(o, queue);
		addRef(this);
	}

	private final AtomicBoolean released = new AtomicBoolean(false);

	public void release() {
		// The compare-and-set lets exactly one caller, whether the monitor or direct code, unlink
		// the reference and run releaseReference.
		if (released.compareAndSet(false, true)) {
			removeRef(this);
			releaseReference();
		}
	}

	public abstract void releaseReference();

}
