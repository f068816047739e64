/*
 * Tracks cumulative and per-second byte and message counts for reads or writes. Every update goes
 * through the private append under a lock. That method adds to the totals and accumulates a
 * measuring window of at least RECORD_TIME. When the window closes, it publishes the window's rate
 * and starts a new one. The rate getters call append(0, 0), so a rate refreshes even when no
 * traffic arrives.
 */
package com.fensalor.mq.remote.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;

public class IOCounter implements Serializable {
	private static final long serialVersionUID = -2242200441831478147L;

	protected static final long RECORD_TIME = 2000;// 2000ms

	/**
	 * Transient and recreated in readObject, because a lock is not serialized and would otherwise
	 * be null after deserialization.
	 */
	protected transient ReentrantLock lock = new ReentrantLock();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		lock = new ReentrantLock();
	}

	protected long total_bytes;
	protected long total_count;
	protected long speed_bytes;
	protected long speed_count;

	protected long first_data_time;
	protected long last_data_time;

	/**
	 * Window start and running sums for the rate currently being measured; they are not
	 * serialized.
	 */
	protected transient long cur_speed_start_time;
	protected transient long cur_speed_bytes;
	protected transient long cur_speed_count;

	public IOCounter() {
		start();
	}

	/**
	 * 重置计数器
	 */
	public void reset() {
		cur_speed_start_time = 0;
		cur_speed_count = 0;
		cur_speed_bytes = 0;

		last_data_time = 0;
		first_data_time = 0;

		speed_count = 0;
		speed_bytes = 0;

		total_count = 0;
		total_bytes = 0;
	}

	/**
	 * 开始计数
	 */
	public void start() {
		reset();
		cur_speed_start_time = System.currentTimeMillis();
	}

	/**
	 * 返回当前总的读写字节数
	 */
	public long getTotalBytes() {
		return total_bytes;
	}

	/**
	 * 返回当前总的读写消息数
	 */
	public long getTotalCount() {
		return total_count;
	}

	/**
	 * 返回第一次统计发生时的时间
	 */
	public long getFirstTime() {
		return first_data_time;
	}

	/**
	 * 返回最后一次统计发生时的时间
	 */
	public long getLastTime() {
		return last_data_time;
	}

	/**
	 * 返回当前每秒的读写字节数
	 */
	public long getBytesPerSecond() {
		// Appending zero bytes and zero messages changes no total, but it can close an expired
		// window and update the published rate.
		append(0, 0);
		return speed_bytes;
	}

	/**
	 * 返回当前每秒的读写消息数
	 */
	public long getCountPerSecond() {
		append(0, 0);
		return speed_count;
	}

	/**
	 * 添加统计信息
	 * 
	 * @param bytes
	 *            本次读或写的字节数
	 */
	public void append(long bytes) {
		append(bytes, 1);
	}

	/**
	 * 添加统计信息
	 * 
	 * @param bytes
	 *            本次读或写的字节数
	 * @param count
	 *            本次读或写的消息数
	 */
	private void append(long bytes, int count) {
		// Totals always grow. The published rate changes only when at least RECORD_TIME has passed
		// since the window start. For example, 5000 bytes over a 2500 ms window gives
		// 5000*1000/2500 = 2000 bytes per second.
		lock.lock();
		try {
			total_bytes += bytes;
			this.total_count += count;

			long now = System.currentTimeMillis();
			long interval = now - cur_speed_start_time;

			if (interval >= RECORD_TIME) {
				speed_bytes = this.cur_speed_bytes * 1000 / interval;
				speed_count = this.cur_speed_count * 1000 / interval;

				// The bytes of the call that closes a window count toward the next window, not the
				// one just published.
				this.cur_speed_bytes = bytes;
				this.cur_speed_count = count;
				cur_speed_start_time = now;

			} else {
				this.cur_speed_bytes += bytes;
				this.cur_speed_count += count;
			}

			// Calls made only to refresh the rate must not move the first or last data timestamps.
			if (bytes != 0 || count != 0) {
				if (first_data_time == 0) {
					first_data_time = now;
				}

				last_data_time = now;
			}
		} finally {
			lock.unlock();
		}
	}
}
