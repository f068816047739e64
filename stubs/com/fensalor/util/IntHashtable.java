// Stand-in for the host application server's class com.fensalor.util.IntHashtable:
// a thread-safe map keyed by int, over java.util.concurrent.ConcurrentHashMap.
package com.fensalor.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IntHashtable<V> {
    private final Map<Integer, V> map = new ConcurrentHashMap<Integer, V>();

    public static <V> IntHashtable<V> make() {
        return new IntHashtable<V>();
    }

    public V get(int key) {
        return map.get(key);
    }

    public V put(int key, V value) {
        return map.put(key, value);
    }

    public V remove(int key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    /** A copy of the values, so callers may change the table while they walk it. */
    public Collection<V> values() {
        return new ArrayList<V>(map.values());
    }
}
