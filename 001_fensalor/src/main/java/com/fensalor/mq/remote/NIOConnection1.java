/*
 * Sends data by queueing whole blocks and copying them into a single flush buffer, which is
 * written to the socket channel under writeLock. writeBlock only appends, so bytes reach the
 * socket when pending data reaches writeBufferSize, when flush marks all of it, or when the
 * selector calls processWrite after the channel took nothing.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.util.databuffer.Block;
import com.fensalor.mq.remote.util.databuffer.BlockCache;
import com.fensalor.mq.remote.util.databuffer.BlockQueue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class NIOConnection1 extends AbstractNIOConnection {
	static final Logger logger = Env.env.getLogger(NIOConnection1.class);

	private final ByteBuffer flushBuffer;
	private final BlockQueue writeBlocks;

	NIOConnection1(BlockCache cache, SocketChannel channel, int direction) throws IOException {
		super(cache, channel, direction);
		this.writeBlocks = new BlockQueue();
		flushBuffer = Config.NIO_USE_DIRECT_BUFFER ? ByteBuffer.allocateDirect(this.writeBufferSize) : ByteBuffer.allocate(this.writeBufferSize);
		// A zero limit leaves nothing remaining, so the first flush pass refills the buffer from
		// the queue.
		flushBuffer.limit(0);
	}

	@Override
	void processWrite() throws IOException {
		flushChannel(isClosed());
	}

	protected void flushChannel(boolean close) throws IOException {
		synchronized (writeLock) {
			int writeSize = writeSize();

			if (close) {// close前做一次清空
				this.flushMark = writeSize;
			}

			// Example with writeBufferSize 8000: a writeSize of 3000 with no mark skips the loop;
			// a close or flush marks all 3000 and writing goes on until the mark is used up or the
			// channel takes nothing.
			while (this.flushMark > 0 || writeSize >= this.writeBufferSize) {
				// 此处, 如果存在预先写入的blocks, flush 数据直到 flushBuffer 填满
				if (flushBuffer.remaining() == 0) {
					flushBuffer.clear();
					try {
						writeBlocks.writeToBuffer(flushBuffer);
					} finally {
						// Flipping in finally leaves the buffer readable even if copying from the
						// queue throws.
						flushBuffer.flip();
					}
				}

				int num = channel.write(flushBuffer);
				if (num == 0) {
					interestWrite();
					break;
				}

				if (this.flushMark > 0) {
					this.flushMark -= num;
				}
			}
		}
	}

	private int writeSize() {
		return flushBuffer.remaining() + writeBlocks.size();
	}

	@Override
	public void flush(boolean flush) throws IOException {
		checkClosed();
		flushChannel(true);
	}

	@Override
	public void writeBlock(Block block) throws IOException {
		checkClosed();
		block.prepareWrite();// 做必要的准备工作
		synchronized (writeLock) {
			writeBlocks.addLast(block);
		}
	}

	@Override
	public boolean isWritable() {
		return true;
	}
}
