/*
 * Wraps an ArrayList with a ReentrantReadWriteLock so many readers can query it at once while
 * writes are exclusive. Lookups and array copies take the read lock, and each mutating method
 * declared here takes the write lock. size, isEmpty, iterator and the list iterators read the
 * backing list without locking. The public r_lock/w_lock methods let callers hold a lock across
 * several calls, such as a whole iteration.
 */
package com.fensalor.mq.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RWArrayList<E> extends AbstractList<E> implements List<E>,
        RandomAccess {

    private ArrayList<E> v;
    private Lock r;
    private Lock w;

    /**
     * Private, so every instance wraps a list its public constructors allocated or copied, and no
     * outside reference to that list exists.
     */
    private RWArrayList(ArrayList<E> v) {
        this.v = v;
        ReentrantReadWriteLock rw = new ReentrantReadWriteLock();
        r = rw.readLock();
        w = rw.writeLock();
    }

    public RWArrayList(int initialCapacity) {
        this(new ArrayList<E>(initialCapacity));
    }

    public RWArrayList() {
        this(new ArrayList<E>());
    }

    public RWArrayList(Collection<? extends E> c) {
        this(new ArrayList<E>(c));
    }

    /**
     * Each lock call must be paired with its unlock on the same thread; releasing a write lock the
     * thread does not hold throws IllegalMonitorStateException.
     */
    public void r_lock()   {r.lock();}
    public void r_unlock() {r.unlock();}
    public void w_lock()   {w.lock();}
    public void w_unlock() {w.unlock();}

    /**
     * Read without any lock.
     */
    public int  size()                   {return v.size();}
    public boolean isEmpty()             {return v.isEmpty();}

    public boolean contains(Object o) {
        r_lock();
        try {
            return v.contains(o);
        } finally {
            r_unlock();
        }
    }

    /**
     * Returns the ArrayList's own fail-fast iterator without locking; iterating while another
     * thread writes can throw ConcurrentModificationException unless the caller holds r_lock for
     * the whole loop.
     */
    public Iterator<E> iterator() {
        return v.iterator();
    }


    /**
     * The copy is taken under the read lock, so it reflects one consistent state of the list.
     */
    public Object[] toArray() {
        r_lock();
        try {
            return v.toArray();
        } finally {
            r_unlock();
        }
    }

    public <T> T[] toArray(T[] a) {
        r_lock();
        try {
            return v.toArray(a);
        } finally {
            r_unlock();
        }
    }

    /**
     * The write lock excludes readers and other writers for the whole mutation.
     */
    public boolean add(E o) {
        w_lock();
        try {
            return v.add(o);
        } finally {
            w_unlock();
        }
    }

    public boolean remove(Object o) {
        w_lock();
        try {
            return v.remove(o);
        } finally {
            w_unlock();
        }
    }

    public boolean containsAll(Collection<?> c) {
        r_lock();
        try {
            return v.containsAll(c);
        } finally {
            r_unlock();
        }
    }

    public boolean addAll(Collection<? extends E> c) {
        w_lock();
        try {
            return v.addAll(c);
        } finally {
            w_unlock();
        }
    }

    /**
     * ArrayList checks the index and throws IndexOutOfBoundsException; the finally block still
     * releases the write lock.
     */
    public boolean addAll(int index, Collection<? extends E> c) {
        w_lock();
        try {
            return v.addAll(index, c);
        } finally {
            w_unlock();
        }
    }

    public boolean removeAll(Collection<?> c) {
        w_lock();
        try {
            return v.removeAll(c);
        } finally {
            w_unlock();
        }
    }

    public boolean retainAll(Collection<?> c) {
        w_lock();
        try {
            return v.retainAll(c);
        } finally {
            w_unlock();
        }
    }

    public void clear() {
        w_lock();
        try {
            v.clear();
        } finally {
            w_unlock();
        }
    }

    /**
     * An out-of-range index throws from ArrayList, and the read lock is still released.
     */
    public E get(int index) {
        r_lock();
        try {
            return v.get(index);
        } finally {
           r_unlock();
        }
    }

    public E set(int index, E element) {
        w_lock();
        try {
            return v.set(index, element);
        } finally {
            w_unlock();
        }
    }

    public void add(int index, E element) {
        w_lock();
        try {
            v.add(index, element);
        } finally {
            w_unlock();
        }
    }

    public E remove(int index) {
        w_lock();
        try {
            return v.remove(index);
        } finally {
            w_unlock();
        }
    }

    public int indexOf(Object o) {
        r_lock();
        try {
            return v.indexOf(o);
        } finally {
            r_unlock();
        }
    }

    public int lastIndexOf(Object o) {
        r_lock();
        try {
            return v.lastIndexOf(o);
        } finally {
            r_unlock();
        }
    }

    /**
     * Like iterator(), these return the backing list's iterators and take no lock.
     */
    public ListIterator<E> listIterator() {return v.listIterator();}
    public ListIterator<E> listIterator(int index) {return v.listIterator(index);}


}
