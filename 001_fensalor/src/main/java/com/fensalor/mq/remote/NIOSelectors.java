/*
 * Spreads NIO connections over a pool of NIOSelector instances, each holding at most
 * Config.SOCKETS_PER_SELECTOR sockets. register counts itself in prepares, asks prepareSelector
 * for the first live, running selector with room (or opens a new one), and retries until that
 * selector's prepareRegister accepts the connection. Selectors created here remove themselves from
 * the shared list during shutdown cleanup. They allow a select-time shutdown only while no
 * registration is in progress and more than one selector exists. The list is guarded by
 * synchronizing on itself.
 */
package com.fensalor.mq.remote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class NIOSelectors {
	/**
	 * 获得默认的NIOSelectors实例
	 */
	public static NIOSelectors getDefault() {
		return defaultSelectors;
	}

	private static final NIOSelectors defaultSelectors = new NIOSelectors();

	private final ArrayList<NIOSelector> selectors = new ArrayList<NIOSelector>();
	/**
	 * Number of register calls currently in progress; while it is non-zero no pooled selector
	 * agrees to a select-time shutdown.
	 */
	protected final AtomicInteger prepares = new AtomicInteger(0);

	/** 关闭所有selectors */
	public void shutdownSelectors() {
		NIOSelector ary[];
		synchronized (selectors) {
			// Copies the list under the lock so each shutdown runs without holding it;
			// shutdownCleanup removes the selector from this same list, which must not happen
			// while the live list is being iterated.
			ary = selectors.toArray(new NIOSelector[selectors.size()]);
		}
		for (NIOSelector selector : ary) {
			selector.shutdown();
		}
	}

	public int getMaxSocketsPerSelector() {
		return Config.SOCKETS_PER_SELECTOR;
	}

	protected NIOSelector prepareSelector() throws IOException {
		synchronized (selectors) {
			NIOSelector free = null;
			// First fit: the earliest selector that is alive, not shut down and below the
			// per-selector cap wins.
			for (int i = 0; i < selectors.size(); i++) {
				NIOSelector selector = selectors.get(i);
				if (selector.isAlive() &&
						!selector.isShutdown() &&
						(selector.getSocketCount() < getMaxSocketsPerSelector())) {
					free = selector;
					break;
				}
			}
			if (free == null) {
				NIOSelector selector = new NIOSelector() {
					@Override
					protected void shutdownCleanup() {
						super.shutdownCleanup();
						synchronized (selectors) {
							selectors.remove(this);
						}
					}

					@Override
					protected boolean prepareSelectShutdown() {
						// Keeps the last selector alive, and keeps every selector alive while a
						// registration is choosing one.
						return (prepares.get() == 0) && (selectors.size() > 1);
					}
				};
				selector.open();
				selectors.add(selector);
				free = selector;
			}
			return free;
		}
	}

	/** 在默认的NIOSelectors实例中注册一个连接(connection) */
	public static void registerDefault(AbstractNIOConnection conn) throws IOException {
		getDefault().register(conn);
	}

	/**
	 * 注册一个连接(connection), 如果没有可用的NIOSelector, 则首先创建一个.
	 */
	public void register(AbstractNIOConnection conn) throws IOException {
		prepares.incrementAndGet();
		try {
			NIOSelector selector;
			do {
				selector = prepareSelector();
			} while (!selector.prepareRegister(conn));
			selector.register(conn);
		} finally {
			// In finally so a failed open or register still lowers the counter and does not block
			// shutdowns for good.
			prepares.decrementAndGet();
		}
	}
}
