// Stand-in for the host application server's class com.fensalor.util.Assoc:
// a hash map whose values are their own entries, linked in insertion order.
package com.fensalor.util;

import java.util.HashMap;
import java.util.Map;

public class Assoc<K, V extends Assoc.Entry> {

    public static class Entry {
        Object key;
        Entry prev, next;

        public Object getKey() {
            return key;
        }
    }

    private final Map<K, V> map = new HashMap<K, V>();
    private Entry head, tail;

    public static <K, V extends Assoc.Entry> Assoc<K, V> make() {
        return new Assoc<K, V>();
    }

    public V get(K key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        V old = remove(key);
        value.key = key;
        value.prev = tail;
        value.next = null;
        if (tail == null)
            head = value;
        else
            tail.next = value;
        tail = value;
        map.put(key, value);
        return old;
    }

    public V remove(K key) {
        V e = map.remove(key);
        if (e != null) {
            if (e.prev == null)
                head = e.next;
            else
                e.prev.next = e.next;
            if (e.next == null)
                tail = e.prev;
            else
                e.next.prev = e.prev;
            e.prev = e.next = null;
        }
        return e;
    }

    @SuppressWarnings("unchecked")
    public V first() {
        return (V) head;
    }

    @SuppressWarnings("unchecked")
    public V next(V entry) {
        return (V) entry.next;
    }
}
