/*
 * Holds state bit constants and lets threads block until the state returned by getState matches a
 * mask. Waiters use a Condition created lazily on the shared lock. notifyStateChanged first calls
 * every registered notifier outside the lock. It then signals all waiters, who re-check getState
 * themselves.
 */
package com.fensalor.mq.remote.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

public abstract class State extends SyncObject {
    public static final int READABLE = 1;
    public static final int WRITABLE = 2;
    public static final int CLOSED = 4;
    public static final int CONNECTED = 8;
    public static final int FINAL_CLOSED = 16;

    protected Condition waitCondition = null;

    protected final ListenerList notifiers = new ListenerList();

    public State(Object lockHolder) {
        super(lockHolder);
    }

    public abstract int getState();

    /**
     * Returns once any bit in mask is set. For example, READABLE|CLOSED (5) returns when the
     * object is readable or closed. The loop re-checks after each wakeup, so spurious or unrelated
     * signals only cause another wait.
     */
    public boolean waitFor(int mask) throws InterruptedException {
        sync.lock();
        try {
            while ((getState() & mask) == 0) {
                if (waitCondition == null) {
                    waitCondition = sync.newCondition();
                }
                waitCondition.await();
            }
            return true;
        } finally {
            sync.unlock();
        }
    }

    /**
     * A negative timeout waits without limit. With zero, the method returns false at once unless
     * the state already matches. awaitNanos returns the nanoseconds still remaining, so a 100 ms
     * timeout starts at 100,000,000 ns and counts down across wakeups.
     */
    public boolean waitFor(int mask, long timeoutMs) throws InterruptedException {
        if (timeoutMs < 0) {
            return waitFor(mask);
        }
        long acceptEndTime = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        sync.lock();
        try {
            while ((getState() & mask) == 0) {
                if (acceptEndTime <= 0) {
                    return false;
                } else {
                    if (waitCondition == null) {
                        waitCondition = sync.newCondition();
                    }

                    acceptEndTime = waitCondition
                            .awaitNanos(acceptEndTime);
                }
            }
            return true;
        } finally {
            sync.unlock();
        }
    }

    public void clear() {
        notifiers.clear();
    }

    public void addNotifier(IStateNotifier l) {
        if (l != null) {
            notifiers.add(l);
        }
    }

    public void removeNotifier(IStateNotifier l) {
        if (l != null) {
            notifiers.remove(l);
        }
    }

    public void notifyStateChanged(int newState) {
        Object[] a = notifiers.getListeners();
        for (Object obj : a) {
            IStateNotifier notifier = (IStateNotifier) obj;
            notifier.notifyStateChanged(newState);
        }
        // Signalling happens under the lock that waitFor holds while checking, so a waiter cannot
        // miss the signal between its check and its await.
        sync.lock();
        try {
            if (waitCondition != null) {
                waitCondition.signalAll();
            }
        } finally {
            sync.unlock();
        }
    }
}
