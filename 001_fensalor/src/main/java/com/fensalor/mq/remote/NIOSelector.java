/*
 * Runs one selector thread that multiplexes many non-blocking connections: it enlists connections
 * queued by other threads, waits for readiness and calls each connection's read or write
 * processing. The set of sockets decides its life, since the loop continues while any are
 * registered and shuts the thread down after a quiet wait with none. register and needSelect share
 * the instance monitor, and on exit every connection still in the set is closed. A JVM shutdown
 * hook also closes the selector.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.env.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class NIOSelector extends Thread {
    static final Logger logger = Env.env.getLogger(NIOSelector.class);
    public static final int READ_BUFFER_SIZE = 8192;
    public static final long SELECT_TIMEOUT = 10 * 1000;
    public static final long EXIT_TIMEOUT = 10 * 1000;

    protected Selector selector;
    protected final LinkedList<AbstractNIOConnection> addList = new LinkedList<AbstractNIOConnection>();
    protected final HashSet<AbstractNIOConnection> sockets = new HashSet<AbstractNIOConnection>();
    protected final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Reused by every read on this thread after a clear, so processRead must consume the bytes
     * before the next read.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);

    /**
     * The null check under the monitor means the selector is opened and the thread started only on
     * the first call.
     */
    public synchronized void open() throws IOException {
        if (selector == null) {
            selector = Selector.open();
            this.start();
        }
    }

    public boolean isSelectorThread() {
        return Thread.currentThread() == this;
    }

    void checkStart() throws IOException {
        if (isShutdown()) {
            throw new IOException("selector has been shutdown");
        }
        if (!this.isAlive()) {
            throw new IOException("selector thread not start");
        }
    }

    public boolean isShutdown() {
        return closed.get();
    }

    public int getSocketCount() {
        synchronized (sockets) {
            return sockets.size();
        }
    }

    protected void shutdownCleanup() {
    }

    public void shutdown() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        shutdownCleanup();
        try {
            selector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the connection to the set without enlisting it, returning false when the thread is shut
     * down or not running.
     */
    public synchronized boolean prepareRegister(AbstractNIOConnection conn) throws IOException {
        if (isShutdown() || !this.isAlive()) {
            return false;
        }
        synchronized (sockets) {
            sockets.add(conn);
            return true;
        }
    }

    /**
     * Another thread queues the connection and wakes the selector instead of registering directly,
     * since registering a channel blocks while a select on the same selector is in progress.
     * waitForReady runs after leaving the monitor, because the selector thread takes that monitor
     * in needSelect before it drains the queue.
     */
    public void register(AbstractNIOConnection conn) throws IOException {
        conn.getSocket().setTcpNoDelay(true);
        conn.getChannel().configureBlocking(false);
        synchronized (this) {
            checkStart();
            synchronized (sockets) {
                sockets.add(conn);
            }
            if (isSelectorThread()) {
                enlistSocket(conn);
            } else {
                synchronized (addList) {
                    addList.addLast(conn);
                }
                selector.wakeup();
            }
            this.notifyAll();
        }
        conn.waitForReady();
    }

    public void unregister(AbstractNIOConnection conn) {
        synchronized (sockets) {
            sockets.remove(conn);
        }
    }

    void enlistSocket(AbstractNIOConnection conn) throws IOException {
		conn.initialize(this, conn.getChannel().register(selector, SelectionKey.OP_READ, conn));
    }

    public void wakeup() {
        if (!isSelectorThread()) {
            selector.wakeup();
        }
    }

    protected boolean prepareSelectShutdown() {
        return true;
    }

    /**
     * Example: with no sockets the thread waits up to EXIT_TIMEOUT, 10 seconds, and notifyAll from
     * register can wake it early; if the set is still empty and prepareSelectShutdown agrees, the
     * selector shuts down and the loop ends.
     */
    protected synchronized boolean needSelect() {
        if (isShutdown()) {
            return false;
        }
        if (sockets.size() > 0) {
            return true;
        }
        try {
            this.wait(NIOSelector.EXIT_TIMEOUT);
        } catch (InterruptedException e) {
            logger.error(e);
        }
        if (sockets.size() > 0) {
            return true;
        }
        if (!prepareSelectShutdown()) {
            return true;
        }
        shutdown();
        return false;
    }

    @Override
    public void run() {
        logger.info(this + " selector thread start");
        final AtomicBoolean sysShutDown = new AtomicBoolean(false);
        Thread shutdownHook = new Thread() {
            @Override
            public void run() {
                sysShutDown.set(true);
                NIOSelector.this.shutdown();
            }
        };
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        try {
            while (needSelect()) {
                doSelect();
            }
        } catch (Throwable e) {
            logger.ioErr(e);
        } finally {
            // A hook that is already running cannot be removed, so removal is skipped once it has
            // fired.
            if (!sysShutDown.get()) {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            }
        }
        shutdown();
        // The set is copied and cleared under its lock, and the connections are closed outside it.
        AbstractNIOConnection[] toClose;
        synchronized (sockets) {
            toClose = sockets.toArray(new AbstractNIOConnection[sockets.size()]);
            sockets.clear();
        }
        for (AbstractNIOConnection conn : toClose) {
            conn.close(true, null);
        }
        logger.info(this + " selector thread exit");
    }

	/**
	 * Enlists pending connections, then performs one select round and dispatches ready keys.
	 */
	void doSelect() throws IOException {
		while (true) {
			AbstractNIOConnection conn = null;
			synchronized (addList) {
				// Queued connections are enlisted one at a time with the queue lock released, and
				// a failure closes only that connection.
				if (addList.size() > 0) {
					conn = addList.removeFirst();
				}
			}

			if (conn != null) {
				try {
					enlistSocket(conn);
				} catch (Throwable e) {
					logger.ioErr(e);
					conn.close(true, e);
				}
				continue;
			}

			selector.select(SELECT_TIMEOUT);
			Set selected = selector.selectedKeys();
			try {
				for (Iterator it = selected.iterator(); it.hasNext();) {
					SelectionKey key = (SelectionKey) it.next();
					try {
						int ops;
						// Write interest is dropped once the channel is writable, so it is
						// reported again only after interestWrite re-arms it; read interest stays.
						synchronized (key) {// 取得并更改selectionkey的操作集
							ops = key.readyOps();
							// 假定只有write需要及时更改修改opts
							if ((ops & SelectionKey.OP_WRITE) != 0) {
								key.interestOps(SelectionKey.OP_READ);
							}
						}
						AbstractNIOConnection nioConn = (AbstractNIOConnection) key.attachment();
						// Reads are handled before writes, and an error in either closes the
						// connection unless it is already closed.
						if ((ops & SelectionKey.OP_READ) != 0) {
							try {
								readSocket(nioConn);
							} catch (Throwable e) {
								if (!nioConn.isClosed()) {
									logger.ioErr(e);
									nioConn.close(true, e);
								}
							}
						}
						if ((ops & SelectionKey.OP_WRITE) != 0) {
							try {
								writeSocket(nioConn);
							} catch (Throwable e) {
								if (!nioConn.isClosed()) {
									logger.ioErr(e);
									nioConn.close(true, e);
								}
							}
						}
					} catch (Exception e) {
						logger.ioErr(e);
					}
				}
			} finally {
				// The selector does not remove handled keys itself, so the set is cleared after
				// each round.
				selected.clear();
			}
			return;
		}
	}

    protected void readSocket(AbstractNIOConnection conn) throws IOException {
        readBuffer.clear();
        int num = conn.getChannel().read(readBuffer);
        // Only a zero count is skipped; -1 at end of stream is passed on to processRead.
        if (num != 0) {
            conn.processRead(readBuffer.array(), num);
        }
    }

    protected void writeSocket(AbstractNIOConnection conn) throws IOException {
        conn.processWrite();
    }
}
