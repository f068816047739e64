/*
 * Groups incoming blocks into messages. Blocks collect in prepare until one carries the end flag.
 * The whole queue then moves to ready, notifyReadable is called, and readers take finished
 * messages with get.
 */
package com.fensalor.mq.remote.util.databuffer;

import com.fensalor.mq.remote.util.SyncObject;

public abstract class ReceiveBuffer extends SyncObject implements IReleaseable {
    protected BlockQueue prepare = null;
    protected final BlockQueueQueue ready = new BlockQueueQueue();

    public ReceiveBuffer(Object parent) {
        super(parent);
    }

    protected abstract void notifyReadable();

    @Override
    public void release() {
        lock();
        try {
            if (prepare != null) {
                prepare.release();
            }
            ready.release();
        } finally {
            unlock();
        }
    }

    public void appendBlock(Block block) {
        boolean findReadAble = false;
        lock();
        try {
            if (prepare == null) {
                prepare = new BlockQueue();
            }
            prepare.addLast(block);
            if (block.isEndBlock()) {
                ready.addLast(prepare);
                prepare = null;
                findReadAble = true;
            }
        } finally {
            unlock();
        }
        // notifyReadable runs after unlock, so subclass code is not run while holding this
        // buffer's lock.
        if (findReadAble) {
            notifyReadable();
        }
    }

    /**
     * Sums the bytes in finished messages and in the one still being assembled.
     */
    public int getDataSize() {
        return ready.size() + (prepare == null ? 0 : prepare.size());
    }

    public boolean isReadable() {
        return !ready.isEmpty();
    }

    /**
     * Returns the oldest finished message, or null when none is ready.
     */
    public BlockQueue get() {
        lock();
        try {
            return ready.removeFirst();
        } finally {
            unlock();
        }
    }
}
