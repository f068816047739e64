/*
 * BlockCache pools fixed-size byte arrays for Block in a ring buffer, guarded by the inherited
 * sync lock. alloc takes from get_pos, releaseBlock puts arrays back at append_pos, and count
 * holds the number of pooled arrays. An empty pool makes alloc create a new array, and a full pool
 * does not keep a returned array. Counters for allocations, outstanding blocks and their peak are
 * exposed through BlockCacheMBean, and each instance registers itself as an MBean when
 * constructed.
 */
package com.fensalor.mq.remote.util.databuffer;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Config;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.util.IMBean;
import com.fensalor.mq.remote.util.MBeanUtil;
import com.fensalor.mq.remote.util.SyncObject;

import javax.management.ObjectInstance;

public class BlockCache extends SyncObject implements BlockCacheMBean, IMBean {
    public static final boolean DEBUG = false;
    private static final Logger logger = Env.env.getLogger(BlockCache.class);

    /**
     * Shared instance sized from Config, created and registered when the class loads.
     */
    public static final BlockCache defaultCache = new BlockCache(Config.CACHE_BLOCK_SIZE, Config.CACHE_MAX_COUNT, Config.CACHE_INIT_COUNT);

    protected long totalAllocCount = 0;
    protected long directAllocCount = 0;
    protected final int blockSize;
    /**
     * Only the count slots starting at get_pos, wrapping around, hold arrays.
     */
    protected byte[][] cache;
    protected int get_pos;
    protected int append_pos;
    protected int count;
    /**
     * noReleaseCount and allocCount rise in alloc and fall in releaseBlock together. Both hold the
     * number of blocks handed out and not yet returned.
     */
    protected int noReleaseCount = 0;
    protected int allocCount = 0;
    protected int maxNoReleaseCount = 0;

    protected final ObjectInstance objectInstance;

    public BlockCache(int blockSize, int maxCount, int initCount) {
        this.blockSize = blockSize;
        cache = new byte[maxCount][];
        get_pos = 0;
        // Preallocated arrays fill slots 0..initCount-1, so initCount has to be at most maxCount;
        // e.g. 4 of 8 gives append_pos 4, and 8 of 8 wraps to 0.
        append_pos = initCount % maxCount;
        count = initCount;
        for (int i = 0; i < initCount; i++) {
            cache[i] = new byte[blockSize];
        }
        objectInstance = MBeanUtil.registerMBean(this);
    }

    @Override
    public ObjectInstance getMBeanInstance() {
        return objectInstance;
    }

    @Override
    public String getMBeanName() {
        return MBeanUtil.getDefaultName(this, "BlockCache");
    }

    @Override
    public int getNoReleaseCount() {
        return noReleaseCount;
    }

    @Override
    public int getMaxNoReleaseCount() {
        return maxNoReleaseCount;
    }

    @Override
    public int getAllocCount() {
        return allocCount;
    }

    @Override
    public int getBlockCount() {
        return count;
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public int getMaxBlockCount() {
        return cache.length;
    }

    @Override
    public void setMaxBlockCount(int newmax) {
        // A size of zero or less is ignored.
        if (newmax <= 0) {
            return;
        }
        sync.lock();
        try {
            byte[][] new_cache = new byte[newmax][];
            int used = 0;
            // Pooled arrays move oldest first into slot 0 onward, and any beyond newmax are
            // dropped. E.g. count 5 with newmax 3 keeps 3, and append_pos 3 equals the length, so
            // it wraps to 0.
            for (int i = 0; i < new_cache.length && i < count; i++) {
                new_cache[i] = cache[get_pos++];
                if (get_pos == cache.length) {
                    get_pos = 0;
                }
                used++;
            }
            cache = new_cache;
            get_pos = 0;
            append_pos = used;
            if (append_pos == new_cache.length) {
                append_pos = 0;
            }
            count = used;
        } finally {
            sync.unlock();
        }
    }

    @Override
    public long getTotalAllocCount() {
        return totalAllocCount;
    }

    @Override
    public long getDirectAllocCount() {
        return directAllocCount;
    }

    public void dump() {
        System.out.println("BlockCache alloc=" + allocCount + ", noReleases=" + noReleaseCount + ", max=" + maxNoReleaseCount);
    }

    public Block alloc(int flag) {
        byte[] block_data = null;
        sync.lock();
        try {
            noReleaseCount++;
            if (noReleaseCount > maxNoReleaseCount) {
                maxNoReleaseCount = noReleaseCount;
            }
            allocCount++;
            totalAllocCount++;
            if (count > 0) {
                block_data = cache[get_pos];
                cache[get_pos++] = null;
                if (get_pos == cache.length) {
                    get_pos = 0;
                }
                count--;
            }
            // directAllocCount counts the requests the pool could not serve.
            if (block_data == null) {
                directAllocCount++;
            }
        } finally {
            sync.unlock();
        }
        // The array is created after unlock, so other threads are not held while it is allocated.
        if (block_data == null) {
            block_data = new byte[blockSize];
        }
        return new Block(this, block_data, flag);
    }

    public void checkValid() {
        // Invariant: the count entries after get_pos end at append_pos, and each one is non-null.
        Env.assertThat((get_pos + count) % cache.length == append_pos);
        int pos = get_pos;
        for (int i = 0; i < count; i++) {
            Env.assertThat(cache[pos] != null);
            if (++pos == cache.length) {
                pos = 0;
            }
        }
    }

    void releaseBlock(byte[] data) {
        sync.lock();
        try {
            noReleaseCount--;
            allocCount--;
            // When the ring is full, the returned array is not kept.
            if (count < cache.length) {
                cache[append_pos++] = data;
                if (append_pos == cache.length) {
                    append_pos = 0;
                }
                count++;
            }
        } finally {
            sync.unlock();
        }
    }
}
