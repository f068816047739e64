package com.fensalor.mq.remote.util;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ListenerList {
    /**
     * Copy on read: getListeners caches a snapshot array until the next change.
     */
    private final ConcurrentLinkedQueue<Object> list = new ConcurrentLinkedQueue<Object>();
    private volatile Object[] ar = null;

    public void add(Object l) {
        if (l != null) {
            list.add(l);
        }
        // Clears the cache even when l is null, forcing a rebuild on the next read.
        ar = null;
    }

    public void remove(Object l) {
        if (l != null) {
            list.remove(l);
            ar = null;
        }
    }

    public void clear() {
        list.clear();
        ar = null;
    }

    public Object[] getListeners() {
        Object[] r = ar;
        if (r == null) {
            // A concurrent change may clear ar after this; the next call then rebuilds it.
            ar = r = list.toArray();
        }
        return r;
    }
}
