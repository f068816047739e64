/*
 * Turns written bytes into a BlockQueue, taking a new block with the given flag from the cache
 * whenever the last one fills, and hands the queue over through detach.
 */
package com.fensalor.mq.remote.util.databuffer;

import java.io.OutputStream;

public class BlockOutputStream extends OutputStream {
    protected final BlockCache cache;
    protected BlockQueue queue = new BlockQueue();
    protected final int flag;

    public BlockOutputStream(BlockCache cache, int flag) {
        this.cache = cache;
        this.flag = flag;
        // A first block is allocated at once, so even with no writes the queue holds one
        // header-only block.
        getWriteBlock();
    }

    private Block getWriteBlock() {
        Block block = queue.getLast();
        if (block == null || block.writeAvaiable() == 0) {
            block = cache.alloc(flag);
            queue.addLast(block);
        }
        return block;
    }

    public void write(int b) {
        getWriteBlock().write(b);
        // The block was empty when appended, so the queue did not count these bytes; they are
        // added here.
        queue.size++;
    }

    public void write(byte b[], int off, int len) {
        for (; len > 0;) {
            int write = getWriteBlock().write(b, off, len);
            off += write;
            len -= write;
            queue.size += write;
        }
    }

    /**
     * Once detached, the stream has no queue and further writes fail.
     */
    public BlockQueue detach() {
        BlockQueue x = queue;
        queue = null;
        return x;
    }
}
