// Stand-in for the host application server's class com.fensalor.util.CharBufferManager:
// a shared pool of char arrays of one size.
package com.fensalor.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class CharBufferManager {
    private static final int MAX_POOLED = 64;
    private static final Map<Integer, CharBufferManager> managers = new ConcurrentHashMap<Integer, CharBufferManager>();

    private final int size;
    private final ConcurrentLinkedQueue<char[]> free = new ConcurrentLinkedQueue<char[]>();

    private CharBufferManager(int size) {
        this.size = size;
    }

    public static CharBufferManager getManager(int size) {
        return managers.computeIfAbsent(size, CharBufferManager::new);
    }

    public char[] allocBuffer() {
        char[] b = free.poll();
        return b != null ? b : new char[size];
    }

    public void freeBuffer(char[] b) {
        if (b != null && b.length == size && free.size() < MAX_POOLED)
            free.offer(b);
    }
}
