/*
 * Wraps a java.util.PriorityQueue as a thread-safe blocking queue whose consumers can also wait
 * for an element chosen by a Selector instead of only the head. One fair ReentrantLock guards the
 * heap. notEmpty wakes a single plain taker, while inQueue wakes every selector-based taker so
 * each can rescan. When capacity is positive, a Semaphore holding that many permits bounds the
 * size: inserts acquire a permit before taking the lock, and the removal methods release one.
 * minimumPriorityRef records an element that take(Selector) uses to decide where its filtering
 * iterator Itr starts and stops scanning.
 */
package com.fensalor.mq.util;

import com.fensalor.mq.selector.Selector;
import com.fensalor.mq.selector.SelectorUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 可以通知出队列操作的阻塞队列
 */
public class PriorityBlockingQueue<E> extends AbstractQueue<E> implements Queue<E> {
    /**
     * Backing heap; its comparator, or natural ordering, decides which element take() and poll()
     * return.
     */
    private final PriorityQueue<E> q;

    /**
     * A fair lock hands itself to the longest-waiting thread; it guards q and both conditions
     * below.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Signalled once per insertion to wake a single thread blocked in take() or poll(timeout).
     */
    private final Condition notEmpty = lock.newCondition();

    /**
     * Signalled to all waiters on each insertion, because each take(Selector) waiter must rescan
     * to learn whether the new element matches its own selector.
     */
    private final Condition inQueue = lock.newCondition();

    /**
     * Capacity; clear() resets the semaphore to exactly this many permits. Zero or less means
     * unbounded.
     */
    private final int permits;
    /**
     * Counts free slots; null when unbounded, which the insert and remove paths check before using
     * it.
     */
    private final Semaphore s;

    /**
     * With a comparator, holds the smallest element offered so far; with natural ordering, holds
     * the most recently offered element.
     */
    private AtomicReference<E> minimumPriorityRef = new AtomicReference<E>();// 记录最小优先级moudle

    /**
     * Uses the given heap as it is; a positive permits value bounds the queue, any other value
     * leaves it unbounded.
     */
    public PriorityBlockingQueue(PriorityQueue<E> q, int permits) {
        this.q = q;
        this.permits = permits;
        if (permits > 0)
            s = new Semaphore(permits);
        else
            s = null;
    }

    public PriorityBlockingQueue() {
        this(new PriorityQueue<E>(), 0);
    }

    /**
     * The capacity is both the heap's initial size and the permit count, so a capacity of 10
     * admits at most 10 elements at once; PriorityQueue rejects a capacity below 1.
     */
    public PriorityBlockingQueue(int capacity, Comparator<? super E> c) {
        this(new PriorityQueue<E>(capacity, c), capacity);
    }

    /**
     * AbstractQueue.add calls offer(e) and throws IllegalStateException when it returns false,
     * that is when a bounded queue has no free permit.
     */
    public boolean add(E e) {
        return super.add(e);
    }

    public Comparator<? super E> comparator() {
        return q.comparator();
    }

    /**
     * Does not block: tryAcquire fails at once when the queue is full. The null check runs first,
     * so a null never consumes a permit.
     */
    public boolean offer(E e) {
        if (e == null)
            throw new NullPointerException();
        if (s == null || s.tryAcquire()) {
            return offerNoWait(e);
        }
        return false;
    }

    /**
     * Inserts without touching the semaphore; when the queue is bounded, the caller must already
     * hold a permit for this element.
     */
    private boolean offerNoWait(E e) {
        if (e == null)
            throw new NullPointerException();
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            boolean ok = q.offer(e);
            {
                // Natural ordering just remembers the newest element. With a comparator, the first
                // element is installed by compareAndSet from null and later ones replace it only
                // if strictly smaller, e.g. offering priorities 5, 3, 4 leaves 3.
                if (comparator() == null) {
                    minimumPriorityRef.set(e);
                } else if (!minimumPriorityRef.compareAndSet(null, e)) {
                    if (comparator().compare(e, minimumPriorityRef.get()) < 0) {
                        minimumPriorityRef.set(e);
                    }
                }
            }
            assert ok;
            // One plain taker is enough for one new element, but every selector taker is woken
            // because any of them may match it.
            notEmpty.signal();
            inQueue.signalAll();
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * If the wait for a permit is interrupted the interrupt status is restored and the element is
     * not inserted.
     */
    public void put(E e) {
        // Blocks for a permit outside the lock, so a full queue does not stop consumers from
        // taking the lock and releasing permits.
        if (s != null) {
            try {
                s.acquire();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        offerNoWait(e);
    }

    /**
     * Waits up to timeout for a permit; an interrupt during that wait returns false, the same
     * result as a timeout.
     */
    public boolean offer(E e, long timeout, TimeUnit unit) {
        try {
            if (s != null) {
                if (!s.tryAcquire(timeout, unit))
                    return false;
            }
            return offerNoWait(e);
        } catch (InterruptedException ie) {
            return false;
        }
    }

    /**
     * Waits on notEmpty until the heap has an element, removes the head and frees its permit for
     * producers.
     */
    public E take() throws InterruptedException {
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            try {
                // A loop rather than a single await, since wakeups can be spurious or another
                // taker may get the element first.
                while (q.size() == 0)
                    notEmpty.await();
            } catch (InterruptedException ie) {
                notEmpty.signal(); // propagate to non-interrupted thread
                throw ie;
            }
            E x = q.poll();
            assert x != null;
            if (s != null)
                s.release();
            return x;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Blocks until an element matching selector exists, then removes it. With a comparator the
     * recorded minimum is used in compare; with natural ordering the whole queue is scanned. An
     * interrupt ends the wait and returns null.
     */
    public E take(Selector<E> selector) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Read once before the loop; on each pass it is compared with the currently recorded
            // element newPriority.
            E priority = minimumPriorityRef.get();// 当前最小queue权重
            Iterator<E> q_it = null;
            E x = null;
            try {
                while (x == null) {
                    E newPriority = minimumPriorityRef.get();
                    if (comparator() == null) { // 自然顺序时记录的是最后放入的元素，从头查找
                        q_it = new Itr(q.iterator(), selector, null, null);
                    } else if (comparator().compare(priority, newPriority) > 0) { // 如果新的最小权重小于当前最小权重，重置
                        // Scanning starts after newPriority and gives up with null at the older
                        // priority element if no match comes first.
                        q_it = new Itr(q.iterator(), selector, newPriority, priority);
                    } else {
                        // Skips past the recorded element, then scans to the end of the heap's
                        // iteration order.
                        q_it = new Itr(q.iterator(), selector, newPriority, null);
                    }
                    // Null means nothing matched in the scanned range: await an insertion on
                    // inQueue, then build a fresh iterator because q may have changed.
                    x = q_it.next();
                    if (x == null)
                        inQueue.await();
                }
                assert q_it != null;
                assert x != null;
                // Itr.remove releases the permit for this element.
                q_it.remove();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            return x;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Does not block: returns null when empty and releases a permit only when an element was
     * actually removed.
     */
    public E poll() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            E x = q.poll();
            if (x != null && s != null)
                s.release();
            return x;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Scans the whole heap in iteration order with no start or end bound and removes the first
     * match; returns null without waiting when nothing matches. Itr.remove releases the permit.
     */
    public E poll(Selector<E> selector) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            Iterator<E> q_it = new Itr(q.iterator(), selector, null, null);
            E x = q_it.next();
            if (x != null) {
                q_it.remove();
            }

            return x;
        } finally {
            lock.unlock();
        }
    }

    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        // Remaining wait; awaitNanos returns the time left, so a wakeup without an element waits
        // only for the rest of the original timeout.
        long nanos = unit.toNanos(timeout);
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            for (;;) {
                E x = q.poll();
                if (x != null) {
                    if (s != null)
                        s.release();
                    return x;
                }
                // Checked after a poll attempt, so a timeout of zero still returns an element that
                // is already present.
                if (nanos <= 0)
                    return null;
                try {
                    nanos = notEmpty.awaitNanos(nanos);
                } catch (InterruptedException ie) {
                    notEmpty.signal(); // propagate to non-interrupted thread
                    throw ie;
                }

            }
        } finally {
            lock.unlock();
        }
    }

    public E peek() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return q.peek();
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return q.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Free permits count as remaining room; an unbounded queue reports Integer.MAX_VALUE.
     */
    public int remainingCapacity() {
        return (s == null ? Integer.MAX_VALUE : s.availablePermits());
    }

    /**
     * Removes one element equal to o and returns its permit only if something was removed.
     */
    public boolean remove(Object o) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            boolean removed = q.remove(o);
            if (removed && s != null)
                s.release();
            return removed;
        } finally {
            lock.unlock();
        }
    }

    public boolean contains(Object o) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return q.contains(o);
        } finally {
            lock.unlock();
        }
    }

    public Object[] toArray() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return q.toArray();
        } finally {
            lock.unlock();
        }
    }

    public String toString() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return q.toString();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Moves all elements into c in priority order under the lock, releasing one permit per
     * element. Draining into this queue itself is refused.
     */
    public int drainTo(Collection<? super E> c) {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int n = 0;
            E e;
            while ( (e = q.poll()) != null) {
                c.add(e);
                if (s != null)
                    s.release();
                ++n;
            }
            return n;
        } finally {
            lock.unlock();
        }
    }

    public int drainTo(Collection<? super E> c, int maxElements) {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
        // A non-positive limit returns 0 without taking the lock.
        if (maxElements <= 0)
            return 0;
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int n = 0;
            E e;
            // n < maxElements is tested first, so no element is polled and then dropped once the
            // limit is reached.
            while (n < maxElements && (e = q.poll()) != null) {
                c.add(e);
                if (s != null)
                    s.release();
                ++n;
            }
            return n;
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            q.clear();
            if (s != null) {
                // Draining and then releasing permits resets the count to full capacity whatever
                // it held before, e.g. 3 of 10 free becomes 10.
                s.drainPermits();
                s.release(permits);
            }
        } finally {
            lock.unlock();
        }
    }

    public <T> T[] toArray(T[] a) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return q.toArray(a);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The Itr selects every element, and its remove() releases a permit, so removals through it
     * keep the semaphore count in step with the heap.
     */
    public Iterator<E> iterator() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return new Itr(q.iterator());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Filtering iterator with no start or end bound; next() returns the next match, or null when
     * none remains, rather than throwing NoSuchElementException.
     */
    public Iterator<E> iterator(Selector<E> selector) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return new Itr(q.iterator(), selector, null, null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Every element is selected, so this returns the first count elements in iteration order.
     */
    public Collection<E> query(int count) {
        return query(SelectorUtils.alwaysSelectedSelector(), count);
    }

    /**
     * Returns up to count matching elements in the heap's iteration order, not priority order,
     * without removing them, while holding the lock.
     */
    public Collection<E> query(Selector<E> selector, int count) {
        // ArrayList pre-sized to count; a negative count throws IllegalArgumentException here,
        // before the lock is taken.
        Collection<E> l = new ArrayList<E>(count);

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // This local s counts matches and hides the semaphore field within this method.
            int s = 0;
            Iterator<E> i = q.iterator();
            while (i.hasNext() && s < count) {

                E e = i.next();
                if (selector.isSelected(e)) {
                    l.add(e);
                    s++;
                }
            }
        } finally {
            lock.unlock();
        }
        return l;

    }

    /**
     * 可过滤的Iterator
     */
    private class Itr implements Iterator<E> {
        /**
         * Underlying heap iterator; remove() goes through it so the heap stays consistent.
         */
        private final Iterator<E> iter;

        /**
         * Not final because the one-argument constructor sets it after delegating.
         */
        private Selector<E> selector;
        /**
         * Element after which matching begins; null means from the beginning.
         */
        private final E start;
        /**
         * Non-matching element at which scanning gives up; null means scan to the end.
         */
        private final E end;

        Itr(Iterator<E> iter) {
            this(iter, null, null, null);
            selector = SelectorUtils.alwaysSelectedSelector();
        }

        Itr(Iterator<E> iter, Selector<E> selector, E start, E end) {
            this.iter = iter;
            this.selector = selector;
            this.start = start;
            this.end = end;
        }

        /**
         * Reports only whether raw elements remain; next() may still return null if none of them
         * match.
         */
        public boolean hasNext() {
            return iter.hasNext();
        }

        public E next() {
            final ReentrantLock lock = PriorityBlockingQueue.this.lock;
            lock.lock();
            try {
                E last = null;
                // Advances until an element equal to start has been passed; with start null
                // nothing is skipped.
                while (start != null && iter.hasNext()) {
                    // Example with start = B and order A, B, C: A is read, then B, then last
                    // equals start and the loop breaks, so matching begins at C. If start is
                    // absent, every element is consumed and next() returns null.
                    if (last == null || !last.equals(start))
                        last = iter.next();
                    else
                        break;
                }
                return nextAvaliable();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Recurses past non-matching elements; stops with null on reaching end. Running off the
         * end returns null.
         */
        private E nextAvaliable() {
            if (!iter.hasNext())
                return null;
            final E n = iter.next();

            if (n != null && !selector.isSelected(n)) {
                // end is tested only on non-matching elements, so an end element that matches is
                // still returned.
                if (n.equals(end))
                    return null;
                else
                    return nextAvaliable();
            } else {
                return n;
            }

        }

        /**
         * Removes the element last returned by next() from the heap and frees its permit;
         * take(Selector) and poll(Selector) rely on this for their permit accounting.
         */
        public void remove() {
            final ReentrantLock lock = PriorityBlockingQueue.this.lock;
            lock.lock();
            try {
                iter.remove();
                if (s != null)
                    s.release();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Serializes under the lock so no insert or removal runs while the fields are written.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        lock.lock();
        try {
            s.defaultWriteObject();
        } finally {
            lock.unlock();
        }
    }

}
