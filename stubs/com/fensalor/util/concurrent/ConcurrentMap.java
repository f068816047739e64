// Stand-in for the host application server's interface com.fensalor.util.concurrent.ConcurrentMap:
// java.util.concurrent.ConcurrentMap under the host's name.
package com.fensalor.util.concurrent;

public interface ConcurrentMap<K, V> extends java.util.concurrent.ConcurrentMap<K, V> {
}
