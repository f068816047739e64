/*
 * Consumer that fills a bounded local queue ahead of demand. A PreFetcher thread waits until the
 * connection is started, no fetch is in flight and the queue holds no more than threshold items,
 * then asks the server for enough messages to fill the window. Replies arrive in
 * asyncReceiveMessage, which queues messages or exceptions and, on an empty reply, releases the
 * one fetch permit. Messages are then taken either by receive or by a Listener thread that feeds
 * the installed MessageListener; each dequeue can wake the fetcher again.
 */
package com.fensalor.jms.client;

import com.fensalor.jms.client.policy.PreFetchPolicy;
import com.fensalor.jms.message.MessageImpl;
import com.fensalor.jms.transport.DeliverMessage;
import com.fensalor.jms.transport.FetchMessageBatching;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.util.BlockingQueue;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Message consumer that prefetches messages in batches on a background thread.
 */
public class AsyncMessageConsumerImpl extends BaseMessageConsumerImpl {
    private final PreFetchPolicy preFetchPolicy;
    /**
     * Holds WireMessage or Exception objects; a queued exception is rethrown to whoever dequeues
     * it.
     */
    private final BlockingQueue<Object> messages;
    private final PreFetcher preFetcher;
    /**
     * Single permit: at most one fetch request is outstanding. It is taken before a request and
     * released when an empty delivery ends the batch.
     */
    private final Semaphore fetchAllow = new Semaphore(1);
    private final int threshold;
    private final int window;
    private final Lock lock = new ReentrantLock();
    private final Condition fetchingCond = lock.newCondition();
    private final Condition stopListenerCond = lock.newCondition();
    private final AtomicBoolean listening = new AtomicBoolean();
    /**
     * True while the Listener is inside a dequeue-and-consume step; waitListenningComplete waits
     * for it to drop.
     */
    private final AtomicBoolean consuming = new AtomicBoolean(false);
    private final Thread fetchThread;
    private Thread listenThread;

    AsyncMessageConsumerImpl(SessionImpl session, int consumerId, Destination destination, String messageSelector,
            boolean noLocal, PreFetchPolicy preFetchPolicy) throws JMSException {
        super(session, consumerId, destination, messageSelector, noLocal);
        this.preFetchPolicy = preFetchPolicy;
        this.window = this.preFetchPolicy.getWindow();
        // Transacted sessions are rejected, but only after the superclass constructor has run.
        if (session.getTransacted()) {
            throw new JMSException("PreFetch policy is conflict of SESSION_TRANSACTED.");
        }
        this.messages = new BlockingQueue<Object>(this.window);
        this.threshold = this.preFetchPolicy.getThreshold();
        preFetcher = new PreFetcher();
        fetchThread = new Thread(preFetcher);
        // Fetching starts at once, though no request is sent until start() sets connStarted.
        fetchThread.start();
    }

    @Override
    public void setMessageListener(MessageListener listener) throws JMSException {
        checkState();
        if (this.asyncMessageListener == null) {
            if (listener != null) {
                this.asyncMessageListener = listener;
                startListenning();
            }
        } else {
            // Installing a listener while one is set is refused; passing null stops the Listener
            // thread before clearing the field.
            if (listener != null) {
                throw new javax.jms.IllegalStateException("A synchronous message delivery is in progress");
            } else {
                stopListenning();
                this.asyncMessageListener = null;
            }
        }
    }

    @Override
    protected Message receiveMessage(long timeout) throws JMSException {
        checkState();
        if (asyncMessageListener != null) {
            throw new javax.jms.IllegalStateException(
                    "Receive is not allowed if an asynchronous message listener is installed");
        }

        try {
            WireMessage msg = dequeue(timeout);
            if (msg == null) {
                return null;
            } else {
                // The message is made ackable and acknowledged before it is returned to the
                // caller.
                ackPolicy.clientSetAckable(msg, session);
                ackPolicy.clientAck(msg.getMessageHandle(), msg, session);
                return (MessageImpl) msg.getWrappedMessage();
            }
        } catch (Exception e) {
            throw JMSExceptionConverter.convert(e);
        }
    }

    private synchronized void startListenning() {
        listening.set(true);
        listenThread = new Thread(new Listener());
        listenThread.start();
    }

    private synchronized void stopListenning() {
        waitListenningComplete();
    }

    private WireMessage dequeue(long timeout) throws Exception {
        Object obj = messages.dequeue(timeout);
        if (obj instanceof Exception) {
            throw (Exception) obj;
        } else {
            // After each successful take, the fetcher may be woken if the queue has drained to
            // threshold or below.
            notifyFetchingable(false);
            return (WireMessage) obj;
        }

    }

    private void waitFetchingable() throws InterruptedException {
        lock.lock();
        try {
            while (true) {
                // All three conditions must hold together; any change to one of them must be
                // followed by a signal on fetchingCond, or the fetcher stays parked.
                if (connStarted.get() && fetchAllow.availablePermits() != 0 && messages.size() <= threshold) {
                    break;
                }
                fetchingCond.await();
            }
        } finally {
            lock.unlock();
        }
    }

    private void notifyFetchingable(boolean isClose) {
        // Signals are skipped while the queue is above threshold, except on close, where the
        // fetcher must wake to see closed and exit.
        if (!isClose && messages.size() > threshold) {
            return;
        }
        lock.lock();
        try {
            fetchingCond.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private class PreFetcher implements Runnable {

        @Override
        public void run() {
            try {
                while (!closed.get()) {
                    waitFetchingable();
                    fetchAllow.acquire();
                    // Requests exactly the free room: with window 100 and 15 queued, batchSize is
                    // 100 - 15 = 85.
                    sendFetchingMessageRequest(window - messages.size());
                }
            } catch (Exception e) {
                // Any failure, including the interrupt sent by close, ends the loop and goes to
                // onException, which aborts the consumer.
                onException(e);
            }
        }

    }

    @Override
    public void asyncReceiveMessage(DeliverMessage deliverMsg) {
        final WireMessage wireMsg = deliverMsg.getMessage();
        final Exception asyncException = deliverMsg.getException();
        Object enqueuedObj = null;
        try {
            // The exception is queued in finally so a blocked reader also receives it, and it is
            // thrown here so onException runs as well.
            if (asyncException != null) {
                enqueuedObj = asyncException;
                throw asyncException;
            } else if (wireMsg != null) {
                enqueuedObj = handWireMessage(deliverMsg);
            } else {
                // A delivery with neither a message nor an exception marks the end of a batch: the
                // permit returns and the fetcher is signalled.
                fetchAllow.release();
                notifyFetchingable(false);
            }
        } catch (Exception e) {
            onException(e);
        } finally {
            enqueue(enqueuedObj);
        }
    }

    private void enqueue(Object msg) {
        if (msg == null) {
            return;
        }
        try {
            messages.enqueue(msg);
        } catch (Exception e) {
            onException(e);
        }
    }

    private void sendFetchingMessageRequest(int batchSize) throws Exception {
        FetchMessageBatching fmb = new FetchMessageBatching(session.getSessionId(), consumerId, session.getXid(),
                batchSize);
        requestor.request(fmb);
    }

    private class Listener implements Runnable {

        @Override
        public void run() {

            // Runs until the consumer closes or waitListenningComplete clears listening.
            while (!closed.get() && listening.get()) {
                try {
                    consuming.set(true);
                    WireMessage wireMsg = dequeue(-1L);
                    consumeMessage(asyncMessageListener, wireMsg);
                } catch (InterruptedException e) {

                } catch (JMSException e) {
                    consuming.set(false);
                    session.onException(e);
                } catch (Throwable e) {
                    consuming.set(false);
                    session.onException(JMSExceptionConverter.createJMSExecption("Unexpected exception", e));
                } finally {
                    // Every step ends by clearing consuming and signalling, so a thread in
                    // waitListenningComplete re-checks its loop.
                    consuming.set(false);
                    lock.lock();
                    try {
                        stopListenerCond.signalAll();
                    } finally {
                        lock.unlock();
                    }
                }
            }
        }

    }

    private void waitListenningComplete() {
        // The compare-and-set lets only the first caller stop the listener. The interrupt frees a
        // Listener blocked in dequeue, and the wait holds until its current message is fully
        // consumed.
        if (listening.compareAndSet(true, false)) {
            listenThread.interrupt();
            lock.lock();
            try {
                while (consuming.get()) {
                    stopListenerCond.await();
                }
            } catch (InterruptedException e) {
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void close() throws JMSException {
        // The compare-and-set makes close run once, even when it is reached again through
        // onException and abort.
        if (closed.compareAndSet(false, true)) {
            try {
                try {
                    // The close request is sent only while the session and connection are still
                    // open.
                    if (!(session.isClosed() || session.getConnection().isClosed())) {
                        sendCloseConsumerRequest();
                    }
                } finally {
                    // Shutdown in order: stop the listener, interrupt and wake the fetcher, then
                    // terminate the queue so blocked readers return.
                    waitListenningComplete();
                    fetchThread.interrupt();
                    notifyFetchingable(true);
                    messages.terminate();
                }
            } catch (Exception e) {
                throw JMSExceptionConverter.convert(e);
            } finally {
                // The session always drops this consumer, even if shutdown failed.
                session.removeConsumer(this);
                cleanup();
            }
        }
    }

    /**
     * Close with every exception swallowed, for use from error paths.
     */
    public void abort() {
        try {
            close();
        } catch (Exception e) {
        }
    }

    synchronized public void stop() {
        connStarted.set(false);
    }

    synchronized public void start() {
        // Only a change from stopped to started signals the fetcher; stop needs no signal, since
        // the fetcher checks connStarted before each request.
        if (connStarted.compareAndSet(false, true)) {
            notifyFetchingable(false);
        }
    }

    private WireMessage handWireMessage(DeliverMessage deliverMsg) throws Exception {
        return handWireMessage(deliverMsg.getMessageHandle(), deliverMsg.getMessage());
    }

    @Override
    protected void onException(Throwable exception) {
        super.onException(exception);
        abort();
    }
}
