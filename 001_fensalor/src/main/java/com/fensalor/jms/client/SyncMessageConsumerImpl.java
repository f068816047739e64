/*
 * Fetches messages by sending requests to the broker for a stopped/started connection; deliveries
 * pushed through asyncReceiveMessage are rejected. A caller of receive goes through
 * doReceiveMessage, which sends a request while the connection is started and otherwise parks on
 * suspendCtn until start, close or the timeout. Installing a listener instead submits a runner to
 * the thread pool whose manage loop keeps issuing internal requests and hands each message to the
 * listener. One lock backs two conditions: suspendCtn wakes parked receivers through
 * subpendSignal, and stopCtn lets stopReceiving wait until the loop has cleared delivering.
 */
package com.fensalor.jms.client;

import com.fensalor.jms.message.MessageImpl;
import com.fensalor.jms.transport.DeliverMessage;
import com.fensalor.jms.transport.ReceiveMessage;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.message.WireMessage;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public class SyncMessageConsumerImpl extends BaseMessageConsumerImpl {
    /**
     * Set true by startReceiving and false by stopReceiving; the manage loop runs only while it is
     * true.
     */
    private final AtomicBoolean listening = new AtomicBoolean();
    private final Lock lock = new ReentrantLock();
    /**
     * Receivers blocked while the connection is stopped wait here; subpendSignal wakes them on
     * start, on listener install and on close.
     */
    private final Condition suspendCtn = lock.newCondition();
    /**
     * Signalled when a manage loop exits, so stopReceiving can return.
     */
    private final Condition stopCtn = lock.newCondition();
    /**
     * True while a manage loop runs; the compareAndSet in manage keeps it to one loop per consumer
     * even if several runners are submitted.
     */
    private AtomicBoolean delivering = new AtomicBoolean(false);
    
    SyncMessageConsumerImpl(SessionImpl session, int consumerId,
                            Destination dest, String messageSelector, boolean noLocal)
                            throws JMSException {
        super(session, consumerId, dest, messageSelector, noLocal);
    }

    /**
     * Passes the reply's handle and message to the base class, whose result may be null.
     */
    private WireMessage handWireMessage(ReceiveMessage rm) throws Exception {
        return handWireMessage(rm.getMessageHandle(), rm.getMessage());
    }

    /**
     * With internal set (the listener path) one request is sent with no start/stop waiting, since
     * manage's own loop repeats it; otherwise the time left is tracked in nanoseconds across
     * retries.
     */
    private WireMessage doReceiveMessage(long timeout, boolean internal) throws Throwable {
        if (internal) {
            return handWireMessage(sendReceiveMessageRequest(timeout, true));
        } else {
            // A 500 ms timeout gives 500,000,000 ns; a negative timeout gives Long.MAX_VALUE, an
            // unbounded budget.
            long remain = timeout >= 0 ? TimeUnit.MILLISECONDS.toNanos(timeout) : Long.MAX_VALUE;
            while (!closed.get()) {
                if (connStarted.get()) {
                    long begin = System.nanoTime();
                    // Sends the remaining time rounded down to milliseconds, or -1 when there is
                    // no limit.
                    ReceiveMessage rm = sendReceiveMessageRequest(timeout >= 0 ?
                            TimeUnit.NANOSECONDS.toMillis(remain) : -1, false);
                    WireMessage w = handWireMessage(rm);
                    // A null result from a request that was not canceled is returned as it is;
                    // only a canceled request with no message goes on to wait and retry.
                    if (w != null || !rm.isCanceled()) {
                        return w;
                    }
                    // Deducts the time the request took so a retry keeps the original deadline.
                    remain -= System.nanoTime() - begin;
                }

                lock.lock();
                try {
                    // awaitNanos returns the time left, so a spurious wakeup keeps the budget; the
                    // wait ends on start, close or expiry. With timeout 0 the budget is already 0,
                    // so this does not wait.
                    while (!connStarted.get() && !closed.get() && remain > 0) {
                        remain = suspendCtn.awaitNanos(remain);
                    }
                } finally {
                    lock.unlock();
                }

                // Only expiry returns here; after close the outer loop ends and null is returned
                // below.
                if (remain <= 0) {
                    return null;
                }
            }
        }

        return null;
    }

    @Override
    protected Message receiveMessage(long timeout) throws JMSException {
        checkState();

        // JMS forbids synchronous receive on a consumer that has a message listener.
        if (asyncMessageListener != null) {
            throw new javax.jms.IllegalStateException("Receive" +
                    " is not allowed if an asynchronous message listener" +
                    " is installed");
        }

        try {
            WireMessage w = doReceiveMessage(timeout, false);
            if (w == null) {
                return null;
            }
            // The message is marked ackable and passed to the acknowledge policy before the caller
            // gets it; the effect depends on ackPolicy.
            ackPolicy.clientSetAckable(w, session);
            ackPolicy.clientAck(w.getMessageHandle(), w, session);
            return (MessageImpl)w.getWrappedMessage();
        } catch (Throwable error) {
            // Every throwable, unchecked ones included, leaves as a JMSException.
            throw JMSExceptionConverter.convert(error);
        }
    }

    /**
     * Clears listening so the loop exits after its current message, then blocks until manage
     * resets delivering. With no loop running it returns at once. Called on the delivery thread
     * itself it would wait on itself, because delivering stays true until that thread leaves
     * manage.
     */
    private void stopReceiving() throws Exception {
        this.listening.set(false);
        lock.lock();
        try {
            while (delivering.get()) {
                stopCtn.await();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * listening is set before the runner is submitted so manage sees it true. The runner does
     * nothing without a listener or while stopped, so a start with no listener only wakes
     * receivers.
     */
    private void startReceiving() throws Exception {
        subpendSignal();
        this.listening.set(true);
        threadPool.run(getRunner(asyncMessageListener));
    }

    @Override
    public synchronized void setMessageListener(final MessageListener messageListener)
                                                throws JMSException {
        checkState();
        try {
            // null to listener starts consumption on the broker and the loop; listener to null
            // stops both; listener to another listener throws; null to null does nothing.
            if (this.asyncMessageListener == null) {
                if (messageListener != null) {
                    this.asyncMessageListener = messageListener;
                    sendStartConsumerRequest();
                    startReceiving();
                }
            } else {
                if (messageListener != null) {
                    throw new javax.jms.IllegalStateException("A asynchronous message" +
                            " delivery is in progress");
                }
                // The broker is told to stop before the local loop is awaited, and the field is
                // cleared only after the loop has ended.
                sendStopConsumerRequest();
                stopReceiving();
                this.asyncMessageListener = null;
            }
        } catch (Exception e) {
            throw JMSExceptionConverter.convert(e);
        }
    }

    private Runnable getRunner(final MessageListener listener) {
        return new Runnable() {
            public void run() {
                // connStarted is checked again when the pool runs the task, since the connection
                // may have stopped since submission.
                if (listener != null && connStarted.get()) {
                    manage(listener);
                }
            }
        };
    }

    private void manage(MessageListener listener) {
        // A second runner finds delivering already true and returns without delivering.
        if (delivering.compareAndSet(false, true)) {
            while (listening.get() && !closed.get()) {
                try {
                    // An internal request with no timeout; a null result just starts the next
                    // iteration.
                    WireMessage w = doReceiveMessage(-1, true);
                    if (w != null) {
                        consumeMessage(listener, w);
                    }
                } catch (JMSException e) {
                    session.onException(e);
                } catch (Throwable error) {
                    session.onException(JMSExceptionConverter.createJMSExecption("Unexpected exception", error));
                }
            }
            // Cleared and signalled under the lock, so a stopReceiving caller between its check
            // and its await cannot miss the signal.
            lock.lock();
            try {
                delivering.set(false);
                stopCtn.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public synchronized void close() throws JMSException {
        // Only the first close does the work. Broker requests and waiting on the loop are skipped
        // once the session or connection is closed; the finally block runs regardless.
        if (closed.compareAndSet(false, true)) {
            try {
                if (!session.isClosed() && !session.getConnection().isClosed()) {
                    sendStopConsumerRequest();
                    sendCloseConsumerRequest();
                    stopReceiving();
                }
                this.asyncMessageListener = null;
            } catch (Exception e) {
                throw JMSExceptionConverter.convert(e);
            } finally {
                // Wakes receive callers so they see closed and return null, even if a request failed.
                subpendSignal();
                session.removeConsumer(this);
                cleanup();
            }
        }
    }

    @Override
    public void abort() {
        // Any JMSException from close is discarded.
        try {
            close();
        } catch (JMSException ignored) {
        }
    }

    @Override
    public void asyncReceiveMessage(DeliverMessage dm) {
        throw new UnsupportedOperationException("Sync consumer unsupport this operation.");
    }

    @Override
    public synchronized void stop() {
        try {
            // Acts only on the started-to-stopped change: stops the listener loop and waits for
            // it; receivers notice the flag at their next iteration. Failures go to onException
            // instead of being thrown.
            if (connStarted.compareAndSet(true, false)) {
                stopReceiving();
            }
        } catch (Exception e) {
            onException(e);
        }
    }

    @Override
    public synchronized void start() {
        try {
            // On the stopped-to-started change, wakes parked receivers and submits a new listener
            // runner.
            if (connStarted.compareAndSet(false, true)) {
                startReceiving();
            }
        } catch (Exception e) {
            onException(e);
        }
    }

    /**
     * Condition.signalAll requires holding the lock that created the condition.
     */
    private void subpendSignal() {
        lock.lock();
        try {
            suspendCtn.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
