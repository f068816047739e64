/*
 * Queue of whole messages, each a BlockQueue, whose size is the sum of their sizes.
 */
package com.fensalor.mq.remote.util.databuffer;

import com.fensalor.mq.remote.Env;

public class BlockQueueQueue extends LinkQueue<BlockQueue> {
    protected int size = 0;

    @Override
    protected void checkValid() {
        super.checkValid();
        int s = 0;
        for (BlockQueue block = first; block != null; block = (BlockQueue) block.next) {
            s += block.size;
        }
        Env.assertThat(size == s);
    }

    @Override
    protected void entryAppended(BlockQueue entry) {
        super.entryAppended(entry);
        // The entry's size is added on append and subtracted on removal, so the total stays right
        // only while queued BlockQueues keep their size.
        size += entry.size;
    }

    @Override
    protected void entryRemoved(BlockQueue entry) {
        super.entryRemoved(entry);
        size -= entry.size;
    }

    public int size() {
        return size;
    }
}
