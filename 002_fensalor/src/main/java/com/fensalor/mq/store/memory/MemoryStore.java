/*
 * Keeps messages in a concurrent map keyed by handle, alongside a running total of the sizes of
 * the stored messages. add and remove keep that total in step with the map: each entry records the
 * size it was counted with, so a replacement or removal subtracts exactly what was once added.
 * open and close both empty the map and zero the total, so nothing outlives the object and no
 * transactions are offered.
 */
package com.fensalor.mq.store.memory;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.store.MessageStore;
import com.fensalor.mq.store.MessageStoreException;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MemoryStore implements MessageStore {
    /**
     * Handle to wrapped message; put and remove on it return the previous entry, which drives the
     * size bookkeeping.
     */
    private final ConcurrentHashMap<MessageHandle,Wrapper> caches;
    /**
     * Sum of the recorded sizes of all entries now in the map.
     */
    private final AtomicLong usedVolume;
    
    /**
     * Pairs a message with the size taken at insertion, so later subtraction uses that same figure
     * instead of asking the message again.
     */
    private static class Wrapper {
        private final WireMessage msg;        
        private final int size;
        
        private Wrapper(WireMessage msg, int size) {
            this.msg = msg;
            this.size = size;
        }
        
        WireMessage getWireMessage() {
            return this.msg;
        }
        
        int getSize() {
            return this.size;
        }
        
        static Wrapper valueOf(WireMessage msg) {
            return new Wrapper(msg, msg.getMessageSize());
        }
    }

    public MemoryStore() {
        this.caches = new ConcurrentHashMap<MessageHandle,Wrapper>();
        this.usedVolume = new AtomicLong(0);
    }
    
    public boolean add(MessageHandle handle, WireMessage msg) throws MessageStoreException {
        Wrapper wrapper = Wrapper.valueOf(msg);
        Wrapper old = this.caches.put(handle, wrapper);
        // 更新已使用的容量
        final int delta = (old == null) ? wrapper.getSize() : wrapper.getSize() - old.getSize();
        // The map update and this counter update are separate steps, so under concurrent calls
        // getUsedVolume can briefly differ from the map contents.
        this.usedVolume.addAndGet(delta);
        // Returns true whether the handle was new or replaced.
        return true;
    }

    public void close() throws MessageStoreException {
        // Contents are discarded, not written anywhere.
        this.usedVolume.set(0);
        this.caches.clear();
    }
    
    public void delete() throws MessageStoreException {
        // Nothing exists outside memory, so deleting is the same as closing.
        close();
    }

    public WireMessage get(MessageHandle handle) throws MessageStoreException {
        Wrapper wrapper = this.caches.get(handle);
        // Unknown handles give null rather than an exception.
        return (wrapper != null) ? wrapper.getWireMessage() : null;
    }

    public long getAll(Collection<MessageHandle> handles) throws MessageStoreException {
        return 0;
    }

    public long getUsedVolume() {
        return this.usedVolume.get();
    }

    public boolean isTransactional() {
        return false;
    }
    
    public void open() throws MessageStoreException {
        // Any earlier contents are dropped, so every open starts empty with a zero total.
        this.usedVolume.set(0);        
        this.caches.clear();        
    }
    
    public boolean remove(MessageHandle handle) throws MessageStoreException {
        // An unknown handle returns false and leaves the total unchanged.
        Wrapper wrapper = this.caches.remove(handle);
        if (wrapper != null) {
            this.usedVolume.addAndGet(-wrapper.getSize());                   
            return true;
        } else {
            return false;
        }
    }
}
