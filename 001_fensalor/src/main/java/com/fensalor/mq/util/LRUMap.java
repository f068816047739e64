package com.fensalor.mq.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map bounded to a maximum size: adding past it drops the least recently used entry. Not
 * synchronized.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public LRUMap(int maxSize) {
		// Access order: get moves an entry to the end, so the eldest is the least recently used,
		// not the first inserted.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Asked after each insertion; at most one eldest entry goes each time.
		return size() > maxSize;
	}
}
