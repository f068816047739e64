/*
 * Sends data through a byte ring of twice writeBufferSize, guarded by writeLock. writeBlock copies
 * a block into the free space and blocks the caller while the ring is full. flushChannel drains
 * from flush_pos toward write_pos, using one buffer or a two-part gathering write when the data
 * wraps, and notifies a waiting writer after each write that moved bytes. isWritable and
 * processWrite cooperate so a caller told the ring is full gets notifyWritable once the selector
 * has drained it.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.util.databuffer.Block;
import com.fensalor.mq.remote.util.databuffer.BlockCache;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

public class NIOConnection2 extends AbstractNIOConnection {
	static final Logger logger = Env.env.getLogger(NIOConnection2.class);

	//环形写缓冲区
	final byte[] writeBuffer;
	//缓冲区大小
	final int write_cap;
	//写指针
	int write_pos;
	//flush指针
	int flush_pos;
	//缓冲区中待写出的数据量
	volatile int write_size;
	/**
	 * Two views of the same array, used as the tail and head parts when pending data wraps past
	 * the end.
	 */
	final ByteBuffer[] bufAr;
	final AtomicBoolean needNotify = new AtomicBoolean(false);

	NIOConnection2(BlockCache cache, SocketChannel channel, int direction) throws IOException {
		super(cache, channel, direction);
		this.write_size = 0;
		this.flush_pos = 0;
		this.write_pos = 0;
		this.write_cap = this.writeBufferSize * 2;
		this.writeBuffer = new byte[write_cap];
		this.bufAr = new ByteBuffer[] {
			ByteBuffer.wrap(writeBuffer), ByteBuffer.wrap(writeBuffer) };
	}

	public static NIOConnection2 create(BlockCache cache, SocketChannel channel, boolean incomming) throws IOException {
		NIOConnection2 conn = new NIOConnection2(cache, channel, incomming ? IConnectionMBean.DIRECTION_ACCEPT
				: IConnectionMBean.DIRECTION_CONNECT);
		NIOSelectors.registerDefault(conn);
		return conn;
	}

	@Override
	void processWrite() throws IOException {
		flushChannel(isClosed());
		// compareAndSet turns a flag set by isWritable into exactly one notifyWritable.
		if (needNotify.compareAndSet(true, false)) {
			super.notifyWritable();
		}
	}

	protected void flushChannel(boolean close) throws IOException {
		synchronized (writeLock) {
			if (close) {// close前做一次清空
				this.flushMark = write_size;
			}

			while (this.flushMark > 0 || write_size >= this.writeBufferSize) {
				int num = 0;// 已经写出的字节数
				// Equal pointers take the else branch, so a full ring sends from flush_pos to the
				// end and from 0 to write_pos. Example with write_cap 16000, flush_pos 15000,
				// write_pos 2000: bytes 15000 to 16000 and 0 to 2000 go out in one call, and
				// writing 1500 of them moves flush_pos to 500.
				if (write_pos > flush_pos) {
					ByteBuffer write_buf = bufAr[0];
					write_buf.position(flush_pos);
					write_buf.limit(write_pos);
					num = channel.write(write_buf);
				} else {
					bufAr[0].position(flush_pos);
					bufAr[0].limit(write_cap);
					bufAr[1].position(0);
					bufAr[1].limit(write_pos);
					final ByteBuffer[] buffers = this.bufAr;
					num = (int) channel.write(buffers);
				}
				if (num == 0) {
					interestWrite();
					break;
				}

				if (this.flushMark > 0) {
					this.flushMark -= num;
				}
				write_size -= num;
				flush_pos = (flush_pos + num) % write_cap;
				this.writeLock.notify();
			}
		}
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
			for (;;) {
				while (block.readAvaiable() > 0) {
					while (write_size == write_cap) {// 当缓冲区已经满了, 则等待直到有空余空间
						flushChannel(false);
						if (write_size == write_cap) { // 如果还满，则等待
							try {
								checkClosed();
								// wait releases writeLock so a flush on the selector thread can
								// free space and notify.
								writeLock.wait();
							} catch (InterruptedException e) {
								IOException exc = new IOException("interrupted");
								exc.initCause(e);
								Thread.currentThread().interrupt();
								throw exc;
							}
						}
					}

					int copySize;
					// One copy fills only contiguous free space, up to flush_pos or up to the
					// array end, after which write_pos wraps to 0 for the next pass.
					if (write_pos < flush_pos) {
						copySize = flush_pos - write_pos;
					} else {
						copySize = write_cap - write_pos;
					}

					copySize = block.read(this.writeBuffer, write_pos, copySize);

					// 作调正, 以便从writeBuffer中继续填充数据
					write_pos = (write_pos + copySize) % write_cap;
					write_size += copySize;
				}
				break;
			}
			block.release();
		}
	}

	@Override
	public boolean isWritable() {
		boolean canWrite;
		synchronized (writeLock) {
			if (write_size < write_cap) {
				canWrite = true;
			} else {
				canWrite = false;
				needNotify.set(true);
				interestWrite();
			}
		}
		return canWrite;
	}
}
