// Stand-in for the host application server's class com.fensalor.util.ByteBufferManager:
// a shared pool of byte arrays of one size.
package com.fensalor.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ByteBufferManager {
    private static final int DEFAULT_SIZE = 8192;
    private static final int MAX_POOLED = 64;
    private static final Map<Integer, ByteBufferManager> managers = new ConcurrentHashMap<Integer, ByteBufferManager>();

    private final int size;
    private final ConcurrentLinkedQueue<byte[]> free = new ConcurrentLinkedQueue<byte[]>();

    private ByteBufferManager(int size) {
        this.size = size;
    }

    public static ByteBufferManager getManager() {
        return getManager(DEFAULT_SIZE);
    }

    public static ByteBufferManager getManager(int size) {
        return managers.computeIfAbsent(size, ByteBufferManager::new);
    }

    public byte[] allocBuffer() {
        byte[] b = free.poll();
        return b != null ? b : new byte[size];
    }

    public void freeBuffer(byte[] b) {
        if (b != null && b.length == size && free.size() < MAX_POOLED)
            free.offer(b);
    }
}
