/*
 * Keeps size equal to the sum of each block's unread bytes (write_pos minus read_pos). Appends and
 * removals adjust it through the hooks, and code that consumes bytes in place adjusts it directly.
 */
package com.fensalor.mq.remote.util.databuffer;

import com.fensalor.mq.remote.Env;

import java.nio.ByteBuffer;

public class BlockQueue extends LinkQueue<Block> {
    protected volatile int size = 0;

    @Override
    protected void entryAppended(Block entry) {
        super.entryAppended(entry);
        size += entry.readAvaiable();
    }

    @Override
    protected void entryRemoved(Block entry) {
        super.entryRemoved(entry);
        size -= entry.readAvaiable();
    }

    public int size() {
        return size;
    }

    /**
     * Copies unread bytes into buffer until the buffer is full or the queue is empty, releasing
     * each drained block. A partly copied block stays first with read_pos advanced.
     */
    public int writeToBuffer(ByteBuffer buffer) {
        int hasWrite = 0;
        for (; first != null;) {
            int free = buffer.remaining();
            if (free <= 0) {
                break;
            }
            int avaiable = Math.min(free, first.readAvaiable());
            buffer.put(first.data, first.read_pos, avaiable);
            first.read_pos += avaiable;
            hasWrite += avaiable;
            if (first.readAvaiable() == 0) {
                // A removed block has 0 unread bytes here, so entryRemoved subtracts nothing and
                // the copied total comes off size below.
                removeFirst().release();
            }
        }
        size -= hasWrite;
        return hasWrite;
    }

    @Override
    public void checkValid() {
        super.checkValid();
        int s = 0;
        for (Block block = first; block != null; block = block.next()) {
            s += block.readAvaiable();
        }
        Env.assertThat(s == size);
    }
}
