/*
 * A closeable state source. The embedded State shares this object's lock and reads its state
 * through the overridable getState, so subclasses that add bits automatically affect waits. close
 * is guarded by a compare-and-set. The first call runs finalClose, then reports the new state to
 * notifiers and wakes any waiters.
 */
package com.fensalor.mq.remote.util;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StateSource extends SyncObject implements IStateSource {

	protected final State state;

	protected final AtomicBoolean closed = new AtomicBoolean(false);

	protected StateSource(Object ownerObject) {
		super(ownerObject);
		// Passing this as the lock holder makes the State use this object's lock through
		// ISync.getSyncLock.
		this.state = new State(this) {
			@Override
			public int getState() {
				return StateSource.this.getState();
			}
		};
	}

	public boolean isClosed() {
		return closed.get();
	}

	protected abstract void finalClose();

	public void close() {
		// Later calls return at once, so finalClose runs only once even under concurrent close
		// calls.
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		finalClose();
		notifyStateChanged();
	}

	public int getState() {
		// Closed reads as CLOSED bit 0x4 and open as 0.
		return closed.get() ? 0x0004 : 0x0000;
	}

	public void notifyStateChanged() {
		state.notifyStateChanged(getState());
	}

	public void notifyStateChanged(int st) {
		state.notifyStateChanged(st);
	}

	@Override
	public void addStateNotifier(IStateNotifier l) {
		state.addNotifier(l);
	}

	/**
	 * True when any bit of mask is set in the current state.
	 */
	@Override
	public boolean getState(int mask) {
		return (getState() & mask) != 0;
	}

	@Override
	public void removeStateNotifier(IStateNotifier l) {
		state.removeNotifier(l);
	}

	@Override
	public boolean waitState(int mask, long timeout) throws InterruptedException {
		return state.waitFor(mask, timeout);
	}

	@Override
	public boolean waitState(int mask) throws InterruptedException {
		return state.waitFor(mask);
	}
}
