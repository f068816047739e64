/*
 * Declares the queue contract that PriorityBlockingQueue implements: the usual bounded blocking
 * insert, take and poll operations, plus Selector-based variants that wait for, remove or list
 * only matching elements.
 */
package com.fensalor.mq.util;

import com.fensalor.mq.selector.Selector;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * 队列接口
 */
public interface Queue<E> {

    public boolean add(E e);

    public Comparator<? super E> comparator();

    boolean offer(E e);

    public boolean offer(E e, long timeout, TimeUnit unit);

    public E take() throws InterruptedException;

    public E take(Selector<E> selector);

    public E poll();

    public E poll(Selector<E> selector);

    public E poll(long timeout, TimeUnit unit) throws InterruptedException;

    public E peek();

    public int size();

    public int remainingCapacity();

    public boolean remove(Object o);

    public int drainTo(Collection<? super E> c);

    public int drainTo(Collection<? super E> c, int maxElements);

    public void clear();

    public Iterator<E> iterator();

    public Iterator<E> iterator(Selector<E> selector);

    /**
     * Query methods return up to count elements without removing them.
     */
    public Collection<E> query(int count);

    public Collection<E> query(Selector<E> selector, int count);

}
