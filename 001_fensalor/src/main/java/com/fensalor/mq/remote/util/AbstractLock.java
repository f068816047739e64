/*
 * Acts as a base Lock in which every operation throws UnsupportedOperationException. Subclasses
 * override only the operations they support, and calling any other one fails immediately instead
 * of silently doing nothing.
 */
package com.fensalor.mq.remote.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractLock implements Lock {

    public void lock() {
        throw new UnsupportedOperationException("lock");
    }

    public void lockInterruptibly() throws InterruptedException {
        throw new UnsupportedOperationException("lockInterruptibly");
    }

    public Condition newCondition() {
        throw new UnsupportedOperationException("newCondition");
    }

    public boolean tryLock() {
        throw new UnsupportedOperationException("tryLock");
    }

    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException("tryLock");
    }

    public void unlock() {
        throw new UnsupportedOperationException("unlock");
    }

    /**
     * Returns a standard ReentrantLock rather than a subclass of this type, for callers that just
     * need an ordinary lock.
     */
    public static Lock createSimpleLock() {
        return new ReentrantLock();
    }

}
