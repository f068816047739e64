package com.fensalor.mq.queue;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.store.MessageStore;
import com.fensalor.mq.store.MessageStoreException;
import com.fensalor.util.concurrent.ConcurrentHashMap;
import com.fensalor.util.concurrent.ConcurrentMap;
import com.fensalor.util.concurrent.atomic.Atomic;
import com.fensalor.util.concurrent.atomic.AtomicInteger;

/**
 * Memory cache in front of a MessageStore, bounded by the total size of the messages it holds. add
 * first tries the map and writes to the store only when the message does not fit and its handle is
 * not persistable. remove mirrors that, and get falls back to the store on a miss. currentSize is
 * the sum of cached message sizes, adjusted on each replace, put and remove.
 */
final class MessageCache {

    public static final int DEFAULT_MAX_SIZE = 64;

    private int maxSize;

    private AtomicInteger currentSize;

    private MessageStore store;

    private ConcurrentMap<MessageHandle, WireMessage> cache;

    public MessageCache(MessageStore store) {
        // maxSize is held in bytes while getMaxSize and setMaxSize use kilobytes: 64 * 1024 =
        // 65536 bytes by default.
        this.maxSize = DEFAULT_MAX_SIZE * 1024; // 64kb

        this.currentSize = Atomic.Integer();

        this.store = store;

        this.cache = (ConcurrentMap) new ConcurrentHashMap();
    }

    public int getMaxSize() {
        return maxSize / 1024; // kb
    }

    public void setMaxSize(int size) {
        // Zero or negative sizes fall back to 64 KB; sizes of 2097152 KB or more overflow the int
        // product.
        if (size <= 0) {
            size = DEFAULT_MAX_SIZE;
        }
        maxSize = size * 1024; // b
    }

    private boolean addToCache(MessageHandle handle, WireMessage msg) {

        int msgSize = msg.getMessageSize();
        // Negative sizes are never cached, so add passes them to the store when the handle is not
        // persistable.
        if (msgSize < 0)
            return false;

        // replace runs first so a cached handle is updated regardless of the limit. Its size
        // changes by the difference: replacing 100 bytes with 150 adds 50.
        WireMessage old = cache.replace(handle, msg);
        if (old != null) {
            currentSize.addAndGet(msgSize - old.getMessageSize());
            return true;
        }

        // New entries go in only while the total stays strictly below maxSize. The put result is
        // checked because another thread may have cached the same handle since the replace.
        if (currentSize.get() + msgSize < maxSize) {
            old = cache.put(handle, msg);
            if (old != null) {
                currentSize.addAndGet(msgSize - old.getMessageSize());
            } else {
                currentSize.addAndGet(msgSize);
            }
            return true;
        }

        return false;
    }

    private boolean removeFromCache(MessageHandle handle) {
        WireMessage msg = cache.remove(handle);
        if (msg != null) {
            currentSize.addAndGet(-msg.getMessageSize());
            return true;
        }
        return false;
    }

    public WireMessage get(MessageHandle handle) throws MessageStoreException {
        WireMessage msg = cache.get(handle);
        if (msg == null) {
            msg = store.get(handle);
        }
        return msg;
    }

    public void add(MessageHandle handle, WireMessage msg) throws MessageStoreException {
        // A persistable handle that does not fit is neither cached nor stored by this call.
        if (!addToCache(handle, msg) && !handle.isPersistable()) {
            store.add(handle, msg);
        }
    }

    public void remove(MessageHandle handle) throws MessageStoreException {
        if (!removeFromCache(handle) && !handle.isPersistable()) {
            store.remove(handle);
        }
    }

    public void clear() {
        // Only empties memory; entries held only in the cache are not written to the store.
        cache.clear();
        currentSize.set(0);
    }

}
