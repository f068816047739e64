/*
 * Base for non-blocking socket connections driven by a selector. Incoming bytes arrive through
 * processRead, which assembles them into blocks on a queue guarded by readLock, and readers take
 * whole blocks with readBlock. interestWrite turns on write readiness for the selector. A
 * connection must be attached to its selector by initialize before waitForReady returns, and
 * create builds a concrete connection and registers it with the default selectors. Buffer sizes
 * and timeouts start from the socket's own settings.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.util.IOUtil;
import com.fensalor.mq.remote.util.databuffer.Block;
import com.fensalor.mq.remote.util.databuffer.BlockCache;
import com.fensalor.mq.remote.util.databuffer.BlockQueue;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public abstract class AbstractNIOConnection extends AbstractConnection
        implements IBlockConnection
{
    static final Logger logger = Env.env.getLogger(AbstractNIOConnection.class);

    protected final SocketChannel channel;

    /**
     * Set together with selectionKey by initialize. It stays null until then, which is what
     * waitForReady waits on.
     */
    protected volatile NIOSelector selector;
    volatile SelectionKey selectionKey;

    protected final BlockQueue readBlocks = new BlockQueue();
    protected volatile int readBufferSize;
    protected volatile int writeBufferSize;
    protected volatile long writeTimeout;
    protected volatile long sendTimeout;
    protected volatile int flushMark = 0;
    protected final Object readLock = new Object();


    protected volatile boolean writeBlocking = false;
    protected final Object writeLock = new Object();

    protected final BlockCache cache;

    protected final Block.NIOReader nioreader;
    protected volatile boolean eof = false;

    protected AbstractNIOConnection(BlockCache cache, SocketChannel channel, int direction)
        throws IOException
    {
        super(null, direction);
        this.cache = cache;
        this.nioreader = new Block.NIOReader(cache);
        this.channel = channel;
        this.readBufferSize = channel.socket().getReceiveBufferSize();
        this.writeBufferSize = channel.socket().getSendBufferSize();
        // Both timeouts start at the socket's SO_TIMEOUT in milliseconds, where 0 means no
        // timeout.
        this.writeTimeout = this.sendTimeout = channel.socket().getSoTimeout();
    }

    public boolean isWriteBlocking() {
        return this.writeBlocking;
    }

    public void setWriteBlocking(boolean flag) {
        this.writeBlocking = flag;
        // Only clearing the flag wakes threads waiting on writeLock; setting it wakes no one.
        if (!flag) {
            synchronized (this.writeLock) {
                this.writeLock.notifyAll();
            }
        }
    }

    public Object getWriteLock() {
        return this.writeLock;
    }

    public Object getReadLock() {
        return this.readLock;
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public Socket getSocket() {
        return channel.socket();
    }

    /**
     * Uses this object's monitor, the same one waitForReady waits on, so notifyAll releases those
     * waiters once selector is set.
     */
    synchronized void initialize(NIOSelector selector, SelectionKey key) {
        this.selector = selector;
        this.selectionKey = key;
        notifyAll();
    }

    synchronized void waitForReady() throws IOException {
        try {
            try {
                // The loop guards against spurious wake-ups. The exception built by
                // IOUtil.interrupted is caught by the outer block, which closes the connection and
                // then rethrows.
                while (selector == null) {
                    wait();
                }
            } catch (InterruptedException e) {
                throw IOUtil.interrupted(e);
            }
        } catch (IOException e) {
            close(true, e);
            throw e;
        }
    }

    /**
     * The boolean is not used. String.valueOf turns the cause into the close reason, and a null
     * cause gives the text "null".
     */
    void close(boolean flag, Throwable cause) {
        close(String.valueOf(cause));
    }

    private void notifyState(int s) {
        super.notifyStateChanged(s);
    }

    @Override
    public boolean isConnected() {
        // Always reports connected, so an open NIO connection passes the check in
        // waitForConnected.
        return true;
    }

    @Override
    public boolean isReadable() {
        // Readable means at least one assembled block is queued, not that bytes are waiting on the
        // socket.
        return this.readBlocks.size() > 0;
    }

    @Override
    protected void finalClose() throws Throwable {
        // Wakes threads blocked on either lock first so they can see the closed flag, which close
        // sets before calling this method.
        synchronized (writeLock) {
            writeLock.notifyAll();
        }
        synchronized (readLock) {
            readLock.notifyAll();
        }
        // The key is cancelled and the channel is switched to blocking before the final
        // flush(true), so that flush runs outside the selector. Any error here is only logged.
        try {
            selectionKey.cancel();
            channel.configureBlocking(true);
            flush(true);
        } catch (Exception e) {
            logger.ioErr(e);
        }
    }

    protected void notifyReadable() {
        notifyState(1);
    }

    protected void notifyWritable() {
        notifyState(2);
    }

    @Override
    public boolean isClosed() {
        return this.closed.get();
    }

    public void checkClosed() throws IOException {
        super.checkOpen();
    }

    abstract void processWrite() throws IOException;

    public void flush() throws IOException {
        flush(true);
    }

    public Block readBlock() throws IOException {
        Block b;
        synchronized (readLock) {
            // Returns null when no block is queued and the stream has not ended. Blocks queued
            // before end of stream are still handed out first, and only an empty queue after eof
            // throws EOFException.
            b = readBlocks.removeFirst();
            if (b == null && eof)
                throw new EOFException("end of stream");
        }
        return b;
    }

    void processRead(byte[] dirty, int length) throws IOException {
        // A negative length marks end of stream. Readers are notified so they can observe eof.
        if (length < 0) {
            eof = true;
            notifyReadable();
        } else if (nioreader.readFromData(readLock, readBlocks, dirty, length)) {
            notifyReadable();
        }
    }

    void interestWrite() {
        // Synchronizes on the key so interest updates don't interleave. OP_READ is always kept,
        // and wakeup makes a blocked select pick up the new interest set.
        synchronized (selectionKey) {
            if ((selectionKey.interestOps() & SelectionKey.OP_WRITE) == 0) {
                selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                selector.wakeup();
            }
        }
    }

    public static AbstractNIOConnection create(BlockCache cache, SocketChannel channel,
            boolean isServer) throws IOException
    {
        // Server connections get direction 2 and client connections get direction 1.
        AbstractNIOConnection c = new NIOConnection2(cache, channel,
                isServer ? 2 : 1);
        NIOSelectors.registerDefault(c);
        return c;
    }
}
