// Stand-in for the host application server's class com.fensalor.util.Pool:
// keeps up to a given number of spare objects for reuse.
package com.fensalor.util;

import java.util.ArrayDeque;

public class Pool<T> {
    private final int max;
    private final ArrayDeque<T> items = new ArrayDeque<T>();

    public Pool(int max) {
        this.max = max;
    }

    /** A pooled object, or null when the pool is empty. */
    public synchronized T get() {
        return items.pollLast();
    }

    public synchronized void put(T item) {
        if (items.size() < max)
            items.addLast(item);
    }
}
