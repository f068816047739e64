/*
 * Reads a BlockQueue's unread bytes as an InputStream, releasing each block once drained and
 * keeping queue.size equal to what is left.
 */
package com.fensalor.mq.remote.util.databuffer;

import java.io.InputStream;

public class BlockInputStream extends InputStream {
    protected final BlockQueue queue;
    protected int flag;

    /**
     * The flag comes from the first block with unread bytes, or from the head block if none has
     * any. Leading drained blocks are released here.
     */
    public BlockInputStream(BlockQueue queue) {
        this.queue = queue;
        Block first = queue.getFirst();
        int firstFlag = first == null ? 0 : first.getFlag();
        Block block = getReadBlock();
        flag = block == null ? firstFlag : block.getFlag();
    }

    public int getFlag() {
        return flag;
    }

    public int available() {
        return queue.size;
    }

    /**
     * Drained blocks have readAvaiable 0, so removeFirst leaves queue.size unchanged.
     */
    private Block getReadBlock() {
        for (;;) {
            Block block = queue.getFirst();
            if (block == null) {
                return null;
            }
            if (block.readAvaiable() > 0) {
                return block;
            }
            queue.removeFirst();
            block.release();
        }
    }

    @Override
    public void close() {
        queue.release();
    }

    public int read() {
        if (queue.size == 0) {
            return -1;
        }
        Block block = getReadBlock();
        // Block.read does not update queue.size, so it is decremented here.
        queue.size--;
        return block.read();
    }

    public int read(byte b[], int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (queue.size == 0) {
            return -1;
        }
        int all = 0;
        for (; len > 0;) {
            Block block = getReadBlock();
            if (block == null) {
                break;
            }
            int read = block.read(b, off, len);
            off += read;
            len -= read;
            all += read;
            queue.size -= read;
        }
        return all == 0 ? -1 : all;
    }
}
