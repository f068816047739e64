/*
 * Caches WireMessage objects by int hash in front of a FilePoolUnitStore and keeps a running byte
 * total of the cached message sizes, checked against a byte limit that is set and read in
 * kilobytes. On a miss, get loads from the store and offers the result to add, which may decline
 * it when the cache is full.
 */
package com.fensalor.mq.file.server.pool;

import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.file.server.store.FilePoolUnitStore;
import com.fensalor.mq.message.WireMessage;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class FileCache {

	private static final int DEFAULT_MAX_SIZE = 1024; // KB

	private long maxSize;

	private ConcurrentMap<Integer, WireMessage> cache;

	private AtomicInteger currentSize;

	private FilePoolUnitStore store;

	public FileCache(FilePoolUnitStore store) {
		this.maxSize = 1024 * 1024; // default max size is 1M
		this.currentSize = new AtomicInteger();
		this.store = store;
		this.cache = new ConcurrentHashMap<Integer, WireMessage>();
	}

	public long getMaxSize() {
		return maxSize / 1024;
	}

	public void setMaxSize(long maxSize) {
		if (maxSize <= 0) {
			maxSize = DEFAULT_MAX_SIZE;
		}
		// The argument is in kilobytes and is stored as bytes. setMaxSize(0) uses 1024, which
		// gives 1048576 bytes, and getMaxSize then returns 1024.
		this.maxSize = maxSize * 1024;
	}

	public WireMessage get(int hash) throws FileStoreException {
		WireMessage msg = cache.get(hash);
		if (msg == null) {
			msg = store.get(hash);
			if (msg != null) {
				add(hash, msg);
			}
		}
		return msg;
	}

	public boolean add(int hash, WireMessage msg) throws FileStoreException {
		boolean ret = false;

		int msgSize = msg.getMessageSize();

		if (msgSize < 0) {
			return ret;
		}

		// modify the existing message
		WireMessage oldMsg = cache.replace(hash, msg);
		if (oldMsg != null) {
			ret = true;
			// A replacement applies only the size difference and skips the capacity check below.
			currentSize.addAndGet(msgSize - oldMsg.getMessageSize());
			return ret;
		}

		// A new entry is kept only if the total stays strictly under maxSize. With 1048576 and
		// 1048000 already used, a 600-byte message is refused and add returns false.
		if (currentSize.get() + msgSize < maxSize) {
			ret = true;
			// The put result is checked again in case another thread stored this hash after the
			// replace above.
			oldMsg = cache.put(hash, msg);
			if (oldMsg != null) {
				currentSize.addAndGet(msgSize - oldMsg.getMessageSize());
			} else {
				currentSize.addAndGet(msgSize);
			}
		}
		return ret;
	}

	public boolean remove(int hash) {
		boolean ret = false;
		WireMessage msg = cache.remove(hash);
		if (msg != null) {
			ret = true;
			int msgSize = msg.getMessageSize();
			currentSize.addAndGet(-msgSize);
		}
		return ret;
	}

	public void clear() {
		cache.clear();
		currentSize.set(0);
	}
}
