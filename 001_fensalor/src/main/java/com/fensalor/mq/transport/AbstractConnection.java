/*
 * Base connection that owns a transport and a Requestor and moves protocol units between them.
 * Incoming requests go to the subclass's serviceRequest and incoming replies go to the requestor.
 * Outgoing units go through transport.send, and a failed send aborts the connection. Closing
 * follows one path, open to closing to closed, guarded by closeLock, so whichever of close,
 * close(req) or abort arrives first does the work. A read-write lock lets sends run concurrently
 * but keeps them out while open assigns the transport.
 */
package com.fensalor.mq.transport;

import com.fensalor.logging.Level2;
import com.fensalor.mq.channel.Channel;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.Uuid;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

public abstract class AbstractConnection<Ex extends Exception, Ch extends Channel>
        implements TransportProcessor {
    protected Transport transport;
    protected final Requestor requestor;
    protected Logger log;
    protected final Ch channel;
    private boolean client;

    /**
     * closing is set by the first close or abort; closed is set only by closeTransport. Both are
     * volatile, so isClosed and isClosing read them without the lock.
     */
    private volatile boolean closing = false;
    private volatile boolean closed = false;
    private final Object closeLock = new Object();
    private final ReadWriteLock openLock = new ReentrantReadWriteLock();
    private final Lock openReadLock = openLock.readLock();

    protected AbstractConnection(Ch channel) {
        requestor = new Requestor(this);
        log = Logger.getLogger("fensalor.jms.Connection");
        this.channel = channel;
    }

    /**
     * Must run before any send or isNonBlocking, because transport is null until then. A
     * SocketAdaptor gets a NonBlockingTransport that is registered with the reader; any other
     * socket gets a BlockingTransport.
     */
    public void open(Socket socket, ReaderThread reader)
            throws IOException, Ex {
        Lock writeLock = openLock.writeLock();
        writeLock.lock();
        try {
            if (socket instanceof SocketAdaptor) {
                transport = new NonBlockingTransport(this,
                        (SocketAdaptor)socket, reader);
                reader.addTransport((NonBlockingTransport)transport);
            } else {
                transport = new BlockingTransport(this, socket, log);
            }
        } finally {
            writeLock.unlock();
        }
    }

    public Requestor getRequestor() {
        return requestor;
    }

    public boolean isNonBlocking() {
        return transport.isNonBlocking();
    }

    protected abstract ThreadPool getThreadPool();

    public void startThread(Runnable runnable) {
        getThreadPool().run(runnable);
    }

    /**
     * Only the first caller proceeds. shutdown may throw Ex, but the finally block still runs
     * cleanup, fails pending requests, closes the transport and calls connectionClosed with null.
     */
    public void close() throws Ex {
        synchronized (closeLock) {
            if (closing || closed)
                return;
            closing = true;
        }
        try {
            shutdown();
        } finally {
            cleanup();
            closeTransport(null);
            connectionClosed(null);
        }
    }

    /**
     * Closes without calling shutdown. If req expects a reply, it is sent before the transport
     * goes down. Errors are logged, not thrown.
     */
    public void close(ProtocolUnit req) {
        synchronized (closeLock) {
            if (closing || closed)
                return;
            closing = true;
        }
        try {
            cleanup();
            if (req != null && req.isReplyRequired()) {
                transport.send(req);
            }
        } catch (Throwable ex) {
            log.log(Level2.ERROR, "Error occurred when closing connection", ex);
        } finally {
            closeTransport(null);
            connectionClosed(null);
        }
    }

    /**
     * Unlike close, an abort still proceeds while another close is running; it stops only once
     * closed is set.
     */
    public void abort(Throwable ex) {
        boolean closeRunning;
        synchronized (closeLock) {
            if (closed)
                return;
            closeRunning = closing;
            closing = true;
        }
        // A close in progress waits for replies that can no longer come: end its requests.
        if (closeRunning) {
            closeTransport(ex);
            return;
        }
        cleanup();
        closeTransport(ex);
        connectionClosed(ex);
    }

    /**
     * Hands abort to the thread pool instead of running it on the calling thread.
     */
    public void abortNoWait(final Throwable ex) {
        getThreadPool().run(new Runnable() {
            public void run() {
                abort(ex);
            }
        });
    }

    /**
     * Performs the closing-to-closed transition exactly once; a call when not closing, or when
     * already closed, does nothing. Pending requests are failed with ex, or with a generic
     * connection-closed exception on a normal close, before the transport is closed. Errors from
     * closing the transport are only logged.
     */
    private void closeTransport(Throwable ex) {
        synchronized (closeLock) {
            if (!closing || closed)
                return;
            closing = false;
            closed = true;
        }
        if (ex == null)
            ex = new MessageQueueException("connection closed");
        requestor.close(ex);
        try {
            transport.close();
        } catch (Exception ex1) {
            log.log(Level2.DEBUG, "Error occurred while closing connection", ex1);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isClosing() {
        return closing;
    }

    /**
     * Hooks for subclasses, empty by default. shutdown runs only in close(). cleanup runs in every
     * close path except an abort that finds a close already running. connectionClosed receives the
     * abort cause or null.
     */
    protected void shutdown() throws Ex { }

    protected void cleanup() { }

    protected void connectionClosed(Throwable error) { }

    /**
     * Rejects requests once closed; a request started while closing still goes to the requestor.
     */
    public <T extends ProtocolUnit> T request(T req) throws MessageQueueException {
        if (isClosed())
            throw new MessageQueueException("connection closed");
        return requestor.request(req);
    }

    public void readProtocolUnit(DataByteArrayInputStream input,
            ProtocolUnit pu) throws IOException {
        pu.readContent(input);
    }

    public void writeProtocolUnit(DataByteArrayOutputStream output,
            ProtocolUnit pu) throws IOException {
        pu.writeContent(output);
    }

    public void dispatchRequest(ProtocolUnit pu) {
        assert pu.isRequest();
        int size = pu.getSize();
        monitorInData(size);
        serviceRequest(pu);
    }

    public void addReply(ProtocolUnit pu) {
        assert pu.isReply();
        int size = pu.getSize();
        monitorInData(size);
        requestor.addReply(pu);
    }

    /**
     * Returns the bytes sent, or 0 when the connection is closed or the send fails. A failure
     * aborts the connection instead of propagating.
     */
    public int sendRequest(ProtocolUnit pu) {
        int sendSize = 0;
        if (!isClosed()) {
            openReadLock.lock();
            try {
                sendSize = transport.send(pu);
            } catch (Throwable ex) {
                log.log(Level2.DEBUG, "Exception sending request to client:" +
                        getConnectionId(), ex);
                abort(ex);
            } finally {
                openReadLock.unlock();
            }
        }
        monitorOutData(sendSize);
        return sendSize;
    }

    public int sendReply(ProtocolUnit pu) {
        int sendSize = 0;
        if (!isClosed()) {
            openReadLock.lock();
            try {
                sendSize = transport.send(pu);
            } catch (Throwable ex) {
                log.log(Level2.DEBUG, "Exception sending reply to client:" +
                        getConnectionId(), ex);
                abort(ex);
            } finally {
                openReadLock.unlock();
            }
        }
        monitorOutData(sendSize);
        return sendSize;
    }

    /**
     * Sends only when the unit asks for a reply that is not deferred; otherwise returns 0 without
     * sending.
     */
    public int sendReplyIfNeed(ProtocolUnit pu) {
        if (!isClosed() && pu.isReplyRequired() && !pu.isDeferredReply())
            return sendReply(pu);
        else
            return 0;
    }

    protected abstract void serviceRequest(ProtocolUnit pu);

    public boolean isClient() {
        return client;
    }

    public void setClient(boolean client) {
        this.client = client;
    }

    public Ch getChannel() {
        return channel;
    }

    /**
     * Skips a null channel or one that is not monitoring; otherwise each call adds one message and
     * size bytes.
     */
    private void monitorInData(int size) {
        if (channel != null && channel.isMonitor()) {
            channel.increaseInByteCount(size);
            channel.increaseInMessageCount();
        }
    }

    private void monitorOutData(int size) {
        if (channel != null && channel.isMonitor()) {
            channel.increaseOutByteCount(size);
            channel.increaseOutMessageCount();
        }
    }

    protected abstract Exception convertTransportException(Throwable e);

    public abstract Uuid getConnectionId();
}
