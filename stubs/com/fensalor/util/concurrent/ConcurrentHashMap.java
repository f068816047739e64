// Stand-in for the host application server's class com.fensalor.util.concurrent.ConcurrentHashMap:
// java.util.concurrent.ConcurrentHashMap under the host's name.
package com.fensalor.util.concurrent;

public class ConcurrentHashMap<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V>
        implements ConcurrentMap<K, V> {
    private static final long serialVersionUID = 1L;
}
