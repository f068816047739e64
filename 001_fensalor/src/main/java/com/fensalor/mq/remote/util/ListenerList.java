/*
 * Holds listeners in a concurrent queue and hands out a cached array snapshot. Every add, remove
 * or clear drops the cache, and getListeners rebuilds it on the next call. Callers can therefore
 * iterate an array that later changes to the list do not affect.
 */
package com.fensalor.mq.remote.util;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ListenerList {
    private final ConcurrentLinkedQueue<Object> list = new ConcurrentLinkedQueue<Object>();
    private volatile Object[] ar = null;

    public synchronized void add(Object l) {
        if (l != null) {
            list.add(l);
        }
        ar = null;
    }

    public synchronized void remove(Object l) {
        if (l != null) {
            list.remove(l);
            ar = null;
        }
    }

    public synchronized void clear() {
        list.clear();
        ar = null;
    }

    public synchronized Object[] getListeners() {
        Object[] r = ar;
        // The snapshot is rebuilt only after a change, so repeated calls without changes return
        // the same array.
        if (r == null) {
            ar = r = list.toArray();
        }
        return r;
    }
}
