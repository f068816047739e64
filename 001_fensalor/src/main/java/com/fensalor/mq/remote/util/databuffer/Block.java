/*
 * Each Block is one framed chunk of a message, held in a byte array. The array starts with a
 * 7-byte header (a 16-bit total size, a flag byte, a 16-bit channel id and a 16-bit remote id),
 * and the payload follows it. read_pos and write_pos are cursors over the array. Arrays come from
 * a BlockCache, and a BlockReleaser links each block back to it so the array can be returned.
 * NIOReader and readFromStream decode incoming frames. A frame too large for one array is split
 * into pieces that each copy the first header. Only the first piece keeps the start flag and only
 * the last piece keeps the end flag.
 */
package com.fensalor.mq.remote.util.databuffer;

import com.fensalor.mq.remote.util.IOUtil;
import com.fensalor.mq.remote.util.Releaser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Block extends LinkEntry implements IReleaseable {
    public static final boolean DEBUG = false;

    /**
     * The size field holds write_pos, so it counts the header plus the payload; a block with no
     * payload stores 7.
     */
    public static final int INDEX_SIZE = 0;
    public static final int INDEX_FLAG = 2;
    public static final int INDEX_CHANNELID = 3;
    public static final int INDEX_REMOTEID = 5;
    public static final int INDEX_DATA = 7;

    /**
     * The flag bits are ORed together; START_BLOCK and END_BLOCK mark the first and last piece,
     * and splitting clears them on the inner pieces.
     */
    public static final int START_BLOCK = 0x01;
    public static final int END_BLOCK = 0x02;

    public static final int REQUEST_BLOCK = 0x08;
    public static final int RESPONSE_BLOCK = 0x10;
    public static final int RESPONSE_ERROR = 0x20;

    public static final int HEADER_SIZE = 7;

    /**
     * This is a header-only block with both start and end set. It has no cache, so it gets no
     * releaser and its array is never returned to a pool.
     */
    public static Block createNullBlock() {
        return new Block(null, new byte[Block.HEADER_SIZE], Block.START_BLOCK | Block.END_BLOCK);
    }

    /**
     * releaseReference hands the byte array to BlockCache.releaseBlock so it can be pooled again.
     */
    private static class BlockReleaser extends Releaser {
        BlockCache cache;
        byte[] data;

        BlockReleaser(Block block, BlockCache cache, byte[] data) {
            super(block);
            this.cache = cache;
            this.data = data;
        }

        @Override
        public void releaseReference() {
            cache.releaseBlock(data);
        }
    }

    /**
     * releaser is null for blocks not taken from a cache. release clears it, so a second release
     * call hands nothing back.
     */
    Releaser releaser;
    byte[] data;
    /**
     * Both cursors start at INDEX_DATA, and the bytes between them are what readAvaiable reports.
     */
    int read_pos;
    int write_pos;

    Block(BlockCache cache, byte[] data, int flag) {
        this.data = data;
        write_pos = INDEX_DATA;
        read_pos = INDEX_DATA;
        setFlag(flag);
        if (cache == null) {
            releaser = null;
        } else {
            releaser = new BlockReleaser(this, cache, data);
        }
    }

    public int getChannelId() {
        return IOUtil.getShort(data, INDEX_CHANNELID);
    }

    public int getRemoteId() {
        return IOUtil.getShort(data, INDEX_REMOTEID);
    }

    public int getFlag() {
        return data[INDEX_FLAG] & 0xFF;
    }

    public boolean isStartBlock() {
        return (getFlag() & START_BLOCK) != 0;
    }

    public boolean isEndBlock() {
        return (getFlag() & END_BLOCK) != 0;
    }

    public void setFlag(int flag) {
        data[INDEX_FLAG] = (byte) flag;
    }

    /**
     * Only the given bits change; e.g. old 0x09 with (END_BLOCK, true) gives 0x0B, and with
     * (START_BLOCK, false) gives 0x08.
     */
    public void setFlag(int flag, boolean set) {
        int old = data[INDEX_FLAG] & 0xFF;
        int newflag = set ? old | flag : old & (~flag);
        data[INDEX_FLAG] = (byte) newflag;
    }

    public void setStartBlock(boolean isStartBlock) {
        setFlag(START_BLOCK, isStartBlock);
    }

    public void setEndBlock(boolean isEndBlock) {
        setFlag(END_BLOCK, isEndBlock);
    }

    public void setChannelId(int channelId) {
        IOUtil.setShort(data, INDEX_CHANNELID, channelId);
    }

    public void setRemoteId(int remoteId) {
        IOUtil.setShort(data, INDEX_REMOTEID, remoteId);
    }

    /**
     * Stores the length in the header and rewinds read_pos to 0, so readers such as
     * BlockQueue.writeToBuffer emit the header together with the payload.
     */
    public void prepareWrite() {
        setHeaderWritePos();
        read_pos = 0;
    }

    public void setHeaderWritePos() {
        IOUtil.setShort(data, INDEX_SIZE, write_pos);
    }

    public int getHeaderWritePos() {
        return IOUtil.getShort(data, INDEX_SIZE);
    }

    /**
     * data is dropped before the releaser runs, so this block no longer refers to an array the
     * cache may hand out again.
     */
    public void release() {
        data = null;
        Releaser releaser = this.releaser;
        this.releaser = null;
        if (releaser != null) {
            releaser.release();
        }
    }

    /**
     * There is no bounds check here; callers test writeAvaiable first, as BlockOutputStream does.
     */
    public void write(int b) {
        data[write_pos++] = (byte) b;
    }

    public int writeAvaiable() {
        return data.length - write_pos;
    }

    /**
     * Copies as much as fits and returns that count, which may be below len or zero; e.g. with 10
     * bytes free and len 25 it copies 10.
     */
    public int write(byte[] buf, int off, int len) {
        int max = data.length - write_pos;
        if (max > len) {
            max = len;
        }
        System.arraycopy(buf, off, data, write_pos, max);
        write_pos += max;
        return max;
    }

    public int readAvaiable() {
        return write_pos - read_pos;
    }

    /**
     * Masks the byte to 0..255; there is no check against write_pos, so callers test readAvaiable
     * first.
     */
    public int read() {
        return 0xFF & data[read_pos++];
    }

    /**
     * Copies min(len, readAvaiable) bytes and returns that number, which is 0 when the block is
     * drained.
     */
    public int read(byte[] buf, int off, int len) {
        int avail = write_pos - read_pos;
        if (avail > len) {
            avail = len;
        }
        System.arraycopy(data, read_pos, buf, off, avail);
        read_pos += avail;
        return avail;
    }

    /**
     * Returns write_pos, so the count includes the 7 header bytes.
     */
    public int getBlockDataSize() {
        return write_pos;
    }

    /**
     * Refreshes the size field and writes from offset 0, so the header is sent whatever read_pos
     * is.
     */
    public void writeToStream(OutputStream out) throws IOException {
        setHeaderWritePos();
        out.write(data, 0, write_pos);
    }

    public Block next() {
        return (Block) next;
    }

    //
    // Block解码
    //
    public static class NIOReader {
        /**
         * first holds the header being assembled and the first piece; current is the piece being
         * filled. Both persist across calls, so a frame may arrive over many chunks.
         */
        Block first;
        Block current;
        /**
         * This is the frame's end flag as received. It is saved when the first piece is split,
         * because the first piece's own flag is then cleared.
         */
        boolean isEndBlock;
        /**
         * header_pos counts header bytes gathered so far (0..7), and blockSize is the payload
         * still owed.
         */
        int header_pos;
        int blockSize;
        /**
         * Full pieces of a split frame wait here and reach the shared queue only once the frame is
         * complete.
         */
        BlockQueue blocks = new BlockQueue();
        final BlockCache cache;

        public NIOReader(BlockCache cache) {
            this.cache = cache;
        }

        /**
         * Consumes len bytes and appends each completed frame to blockQueue while holding lock,
         * keeping any partial frame for the next call. It returns true if any frame completed
         * during this call. A size field below 7 releases the partial block, resets the state and
         * throws IllegalArgumentException.
         */
        public boolean readFromData(Object lock, BlockQueue blockQueue, byte[] data, int len) {
            boolean isfull = false;
            int datapos = 0;
            for (; len > 0;) {
                if (first == null) {
                    first = current = cache.alloc(0);
                    blockSize = 0;
                    header_pos = 0;
                }
                // The header may arrive split across calls, so only the missing part is copied.
                if (header_pos < INDEX_DATA) {
                    int headerupdate = Math.min(INDEX_DATA - header_pos, len);
                    System.arraycopy(data, datapos, first.data, header_pos, headerupdate);
                    header_pos += headerupdate;
                    datapos += headerupdate;
                    len -= headerupdate;
                    if (header_pos >= INDEX_DATA) {
                        assert header_pos == INDEX_DATA;
                        int headerSize = first.getHeaderWritePos();
                        if (headerSize < Block.INDEX_DATA) {
                            first.release();
                            first = current = null;
                            header_pos = 0;
                            blockSize = 0;
                            throw new IllegalArgumentException("invalid block size: " + headerSize);
                        }
                        // e.g. a size field of 2007 leaves 2000 payload bytes to collect.
                        blockSize = headerSize - Block.INDEX_DATA;
                    }
                    // A frame whose size is exactly 7 does not stop here; it passes through with
                    // nothing to copy and is delivered at once.
                    if (len == 0 && (header_pos < INDEX_DATA || blockSize > 0)) {
                        // 数据还不够
                        break;
                    }
                }
                assert current != null && header_pos == Block.INDEX_DATA;

                assert len > 0 || blockSize == 0;
                for (;;) {
                    int needwrite = Math.min(len, blockSize);
                    int write = current.write(data, datapos, needwrite);
                    blockSize -= write;
                    datapos += write;
                    len -= write;
                    if (blockSize == 0) {
                        // block end
                        isfull = true;
                        // An unsplit frame keeps its header exactly as received.
                        if (first == current) {
                            synchronized (lock) {
                                blockQueue.addLast(current);
                            }
                        } else {
                            // 添加所有block
                            synchronized (lock) {
                                for (; !blocks.isEmpty();) {
                                    blockQueue.addLast(blocks.removeFirst());
                                }
                                // The end flag is restored on the last piece, and all pieces are
                                // appended in one locked pass.
                                current.setEndBlock(isEndBlock);
                                blockQueue.addLast(current);
                            }
                        }
                        // With first cleared, the next pass or the next call begins a new frame.
                        current = null;
                        first = null;
                        break;
                    }
                    if (len == 0) {
                        // 数据不够
                        break;
                    }
                    // block need split
                    assert blockSize > 0 && current.writeAvaiable() == 0;
                    if (first == current) {
                        // 第一个Block满了
                        isEndBlock = first.isEndBlock();
                        first.setEndBlock(false);
                    }
                    // A full piece's size field records its own length.
                    current.setHeaderWritePos();
                    blocks.addLast(current);
                    current = cache.alloc(0);
                    System.arraycopy(first.data, 0, current.data, 0, INDEX_DATA);
                    current.setStartBlock(false);
                }
            }
            return isfull;
        }
    }

    /**
     * Blocking counterpart of NIOReader: reads one whole frame from in and appends its pieces to
     * blockQueue without taking any lock.
     */
    public static void readFromStream(BlockCache cache, BlockQueue blockQueue, DataInputStream in) throws IOException {
        Block block = cache.alloc(0);
        in.readFully(block.data, 0, Block.INDEX_DATA);
        int datasize = block.getHeaderWritePos();
        if (datasize < Block.INDEX_DATA) {
            block.release();
            throw new IOException("invalid block size: " + datasize);
        }
        // The frame fits in one array, so write_pos becomes the full frame length.
        if (datasize <= block.data.length) {
            in.readFully(block.data, Block.INDEX_DATA, datasize - Block.INDEX_DATA);
            block.write_pos = datasize;
            blockQueue.addLast(block);
        } else {
            // With 1024-byte arrays and size 2507, the payload is 2500, read as pieces of 1017,
            // 1017 and 466.
            datasize -= Block.INDEX_DATA;
            in.readFully(block.data, Block.INDEX_DATA, block.data.length - Block.INDEX_DATA);
            block.write_pos = block.data.length;
            datasize -= block.readAvaiable();
            boolean block_end = block.isEndBlock();
            if (block_end) {
                block.setEndBlock(false);
            }
            blockQueue.addLast(block);
            Block next = null;
            while (datasize > 0) {
                next = cache.alloc(0);
                // every split block carries the header of the first one
                System.arraycopy(block.data, 0, next.data, 0, Block.INDEX_DATA);
                int read = next.data.length - Block.INDEX_DATA;
                if (read > datasize) {
                    read = datasize;
                }
                in.readFully(next.data, Block.INDEX_DATA, read);
                next.write_pos = Block.INDEX_DATA + read;
                datasize -= read;
                if (next.isStartBlock()) {
                    next.setStartBlock(false);
                }
                blockQueue.addLast(next);
            }
            // next is non-null here, because the payload exceeded one array, so the loop ran at
            // least once.
            if (block_end) {
                next.setEndBlock(true);
            }
        }
    }
}
