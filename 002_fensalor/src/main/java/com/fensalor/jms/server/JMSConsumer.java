/*
 * Serves JMS receive requests for one consumer of a session, in one of two ways. A ReceiveMessage
 * gets its own SyncFetcher, which fetches at once or registers as a queue listener and then sends
 * one deferred reply. FetchMessageBatching requests go to an AsyncFetcher thread that streams
 * DeliverMessage requests back over the connection. The lifecycle methods change the shared state
 * and the listenning flag under one ReentrantLock, and cancel any listener held in listenerHandle.
 * Subclasses supply the destination-specific fetch, listen, wait and self-activation hooks.
 */
package com.fensalor.jms.server;

import com.fensalor.jms.client.policy.AckPolicy;
import com.fensalor.jms.server.destination.JMSDestination;
import com.fensalor.jms.transport.DeliverMessage;
import com.fensalor.jms.transport.FetchMessageBatching;
import com.fensalor.jms.transport.ReceiveMessage;
import com.fensalor.logging.Logger;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.ListenerCancelledException;
import com.fensalor.mq.queue.ListenerHandle;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.MessageQueueListener;
import com.fensalor.mq.server.MQConsumer;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.util.MessageUtils;
import com.fensalor.util.ThreadPool;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.JMSException;
import javax.transaction.xa.Xid;

public abstract class JMSConsumer implements MQConsumer {
    
    protected MQServer server;
    protected Logger log;
    protected JMSSession session;
    protected int consumerId;
    protected final String connectionId;
    
    /**
     * Lifecycle values for state: start moves STOPPED to STARTED, stop sets STOPPED and close sets
     * CLOSED. Receive requests are refused only in CLOSED.
     */
    protected static final int STOPPED = 0;
    protected static final int STARTED = 1;
    protected static final int CLOSED  = 2;
    /**
     * A request whose isListenning() is true is served only while this is true; otherwise it is
     * answered as cancelled.
     */
    protected volatile boolean listenning = false;
    
    protected final ThreadPool threadPool;
    
    /**
     * Holds the listener registered by a SyncFetcher that is waiting for a message, so that stop,
     * stopReceiving and close can cancel it.
     */
    protected AtomicReference<ListenerHandle> listenerHandle = new AtomicReference<ListenerHandle>();
    protected AtomicInteger state = new AtomicInteger(STOPPED);
    protected final ReentrantLock lock = new ReentrantLock();
    
    /**
     * Signalled by waitup on each STOPPED to STARTED transition.
     */
    protected final Condition condition = lock.newCondition();

    protected final JMSDestination dest;
    protected final AckPolicy ackPolicy;
    
    /**
     * When true, messages whose connection id equals this consumer's connectionId are acknowledged
     * and skipped instead of delivered.
     */
    protected boolean noLocal = false;
    
    /**
     * Stays null unless the destination sets a positive Policy.PreFetch.Window, which is the only
     * case that allows batched fetching.
     */
    private AsyncFetcher asyncFetcher;
    
    protected JMSConsumer(JMSSession session, int consumerId, JMSDestination dest, boolean noLocal) {
        this(session, consumerId, dest);
        this.noLocal = noLocal;
    }
    
    protected JMSConsumer(JMSSession session, int consumerId, JMSDestination dest) {
        this.server = session.getServer();
        this.threadPool = server.getThreadPool();
        this.log = server.getLogger();
        this.session = session;
        this.consumerId = consumerId;
        this.connectionId = session.getConnection().getConnectionId().toString();
        this.dest = dest;
        // Ack options come from the destination and default to false, false and 0 when unset; they
        // are combined with the session's ack mode.
        boolean preAck = dest.getOptionBooleanValue("Policy.Ack.Pre", false);
        boolean asyncAck = dest.getOptionBooleanValue("Policy.Ack.Async", false);
        int batchingAck = dest.getOptionIntValue("Policy.Ack.Batching", 0);
        this.ackPolicy = new AckPolicy(preAck, asyncAck, batchingAck , session.getAckMode(), threadPool);

        // The batching thread starts during construction, before any batch request arrives, and
        // runs until close interrupts it.
        if (dest.getOptionIntValue("Policy.PreFetch.Window", 0) > 0) {
            this.asyncFetcher = new AsyncFetcher();
            this.asyncFetcher.start();
        }
    }

    /**
     * compareAndSet makes a repeated start, or a start after close, do nothing, so the condition
     * is signalled only on a real transition.
     */
    public void start() {
        lock.lock();
        try {
            if (state.compareAndSet(STOPPED, STARTED)) {
                waitup();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets STOPPED unconditionally and drops any pending listener, so a waiting receive no longer
     * waits on the queue.
     */
    void stop() throws JMSException {
        lock.lock();
        try {
            state.set(STOPPED);
            cancleListenning();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Leaves state untouched; later listening requests are answered as cancelled and the current
     * wait is cancelled.
     */
    void stopReceiving() throws JMSException {
        lock.lock();
        try {
            this.listenning = false;
            cancleListenning();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only sets the flag; a request that was already cancelled is not resumed.
     */
    void startReceiving() throws JMSException {
        lock.lock();
        try {
            this.listenning = true;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * After CLOSED, both request methods throw IllegalStateException and the AsyncFetcher loop
     * ends; the interrupt releases its thread if it is blocked in queue.take.
     */
    void close() throws JMSException {
        lock.lock();
        try {
            state.set(CLOSED);
            cancleListenning();
            if (this.asyncFetcher != null) {
                this.asyncFetcher.stop();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * getAndSet(null) clears the field and hands the handle to a single caller, so this path
     * cancels each handle at most once.
     */
    private void cancleListenning() {
        ListenerHandle mlh = listenerHandle.getAndSet(null);
        if (mlh != null) {
            mlh.cancel();
        }
    }
    
    /**
     * Each request gets a new SyncFetcher; in STOPPED its start replies at once as cancelled
     * instead of fetching.
     */
    void receiveMessage(ReceiveMessage req, List<MessageHandle> recovedMessages) throws Exception {
        switch (state.get()) {
        case STOPPED:
        case STARTED:
            SyncFetcher fetcher = new SyncFetcher(req);
            fetcher.setRecoveredMsgs(recovedMessages);
            fetcher.start();
            break;
        case CLOSED:
            throw new javax.jms.IllegalStateException("Consumer closed");
        }
    }
    
    /**
     * The batch is queued to the AsyncFetcher thread and this returns at once; results reach the
     * client later as DeliverMessage requests.
     */
    void fectchMessageBatching(FetchMessageBatching req, List<MessageHandle> recovedMessages) throws Exception {
        switch (state.get()) {
        case STOPPED:
        case STARTED:
            this.asyncFetcher.add(req);
            break;
        case CLOSED:
            throw new javax.jms.IllegalStateException("Consumer closed");
        }
    }

    /**
     * Common listener state for a single request: its timeout, the recovered message handles the
     * queue can read through getRecoveredMsgs, and the outer consumer's id.
     */
    abstract class BaseFetcher implements MessageQueueListener {
        protected final long timeout;
        
        protected List<MessageHandle> recovedMessages;
        
        protected BaseFetcher(long timeout) {
            this.timeout = timeout;
        }
        
        @Override
        public List<MessageHandle> getRecoveredMsgs() {
            return recovedMessages;
        }

        public void setRecoveredMsgs(List<MessageHandle> recovedMessages) {
            this.recovedMessages = recovedMessages;
        }

        @Override
        public int getConsumerId() {
            return consumerId;
        }
    }
    
    /**
     * A single background thread that takes batch requests from an unbounded queue in arrival
     * order and serves one batch at a time.
     */
    class AsyncFetcher implements Runnable {
        private final BlockingQueue<FetchMessageBatching> queue = new LinkedBlockingQueue<FetchMessageBatching>();
        
        private volatile Thread thread;
        
        /**
         * Self-activation is set up on the destination before the batch is queued, so the thread's
         * later waitReadable calls have something to wait on.
         */
        void add(FetchMessageBatching fmb) throws Exception{
            initSelfActivation();
            queue.put(fmb);
        }
        
        synchronized void start() {
            this.thread = new Thread(this);
            this.thread.start();
        }
        
        synchronized void stop() {
            this.thread.interrupt();
        }
        
        /**
         * For each batch, delivers up to getBatch() messages and then sends an empty
         * DeliverMessage as the end marker. For example, a batch of 3 sends three message
         * deliveries and then one empty delivery. A failure inside a batch sends an error delivery
         * and the loop goes on to the next batch. An interrupt sends one empty delivery and ends
         * the thread.
         */
        @Override
        public void run() {
            // TODO 如果在阻塞时抛异常的处理
            int sesId = session.getSessionId();
            try {
                while (state.get() != CLOSED) {
                    FetchMessageBatching fmb = queue.take();
                    try {
                    Xid xid = fmb.getXid();
                    int count = fmb.getBatch();
                    while (state.get() != CLOSED && count > 0) {
                        WireMessage msg = null;
                        // waitReadable(-1) is called with no time limit; if it returns false or no
                        // message is fetched, count is unchanged and the loop tries again.
                        if (waitReadable(-1)) {
                            msg = getMessageNoWait(xid, session.getRecoveredMessages());
                        }
                        if (msg != null) {
                            if (noLocal) {
                                if (isLocalMessage(msg)) {
                                    msg.acknowledge();
                                    // Skipping with continue leaves count as it is, so a skipped
                                    // local message does not use up a place in the batch.
                                    continue;
                                }
                            } 
                            MessageHandle mh = beforeDeliverMessage(msg, xid);
                            sendDeliverMessageRequest(sesId, consumerId, mh, msg, null);
                            // Pre-acknowledgement happens only after the delivery has been handed
                            // to the connection.
                            prepareAcknowledge(msg);
                            count--;
                        }
                    }
                    // batch end
                    sendDeliverMessageRequest(sesId, consumerId, null, null, null);
                    } catch(InterruptedException e) {
                        // Rethrown so that the outer handler ends the thread instead of treating
                        // the interrupt as a batch error.
                        throw e;
                    } catch(Exception e) {
                        // Errors other than interrupts are reported to the client as an error
                        // delivery, and the thread stays alive for later batches.
                        sendDeliverMessageRequest(sesId, consumerId, null, null, e);
                    }
                }
            } catch(InterruptedException e) {
                // Reached when close interrupts the thread; the empty delivery closes any batch
                // the client is still waiting on.
                sendDeliverMessageRequest(sesId, consumerId, null, null, null);
            } catch(Exception e) {
                sendDeliverMessageRequest(sesId, consumerId, null, null, e);
            }
        }
        
        /**
         * An exception takes precedence over mh and msg; with all three null the DeliverMessage
         * serves as the batch end marker.
         */
        private void sendDeliverMessageRequest(int sessionId, int consumerId, MessageHandle mh, WireMessage msg, Exception e) {
            DeliverMessage dm = null;
            if (e != null) {
                dm = new DeliverMessage(sessionId, consumerId, e, session.getCheckSumAlg());
            } else {
                dm = new DeliverMessage(sessionId, consumerId, mh, msg, session.getCheckSumAlg());
            }
            session.getConnection().sendRequest(dm);
        }
    }
    
    /**
     * Serves one ReceiveMessage: it first tries a fetch that does not wait, and when that returns
     * nothing and the timeout is not 0 it registers itself as a listener. The reply then comes
     * from onMessage, onTimeout or onException.
     */
    class SyncFetcher extends BaseFetcher {
        private final ReceiveMessage request;
        private final Xid xid;
        
        SyncFetcher(ReceiveMessage request) {
            super(request.getTimeout());
            this.request = request;
            this.xid = request.getXid();
        }
        
        /**
         * A ListenerCancelledException becomes a cancelled reply with no message; any other
         * exception is set on the request and sent back, and failure to send it is only logged.
         */
        @Override
        public void onException(Exception e) {
            if (!(e instanceof ListenerCancelledException)) {
                try {
                    request.setException(e);
                    session.getConnection().sendReply(request);
                } catch(Exception ex) {
                    /* the connection may be closed */
                    log.warning("Exception in message listener", ex);
                }
            } else {
                handleReceiveMessage(null, null, true);
            }
        }

        @Override
        public void onTimeout() {
            handleReceiveMessage(null, null, false);
        }

        @Override
        public void onMessage(WireMessage msg) {
            if (noLocal) {
                if (isLocalMessage(msg)) {
                    lock.lock();
                    try {
                        msg.acknowledge();
                        if (state.get() == STARTED && (!request.isListenning() || listenning)) {
                            ListenerHandle handle = listenMessage(this, xid, System.currentTimeMillis(), timeout);
                            listenerHandle.set(handle);
                        } else {
                            handleReceiveMessage(null, null, true);
                        }
                    } catch (Exception e) {
                        onException(new MessageQueueException(e));
                    } finally {
                        lock.unlock();
                    }
                    return;
                }
            }
            MessageHandle mh = beforeDeliverMessage(msg, xid);
            handleReceiveMessage(mh, msg, false);
        }
        
        /**
         * The reply is marked deferred because handleReceiveMessage may send it later from a
         * listener callback; the checks run under the lock so they see a consistent state and
         * listenning flag.
         */
        public void start() throws Exception {
            request.setDeferredReply(true);
            lock.lock();
            try {
                if (request.isListenning() && !listenning) {
                    handleReceiveMessage(null, null, true);
                } else if (state.get() == STARTED) {
                    WireMessage msg = getMessageNoWait(xid, recovedMessages);
                    // A timeout of 0 means no wait: with an empty queue the reply carries a null
                    // message and is not cancelled, since beforeDeliverMessage returns null for a
                    // null message.
                    if (msg == null && this.timeout != 0) {
                        ListenerHandle handle = listenMessage(this, xid, System.currentTimeMillis(), timeout);
                        listenerHandle.set(handle);
                    } else {
                        MessageHandle mh = beforeDeliverMessage(msg, xid);
                        handleReceiveMessage(mh, msg, false);
                    }
                } else {
                    handleReceiveMessage(null, null, true);
                }
            } catch(Exception e) {
                onException(e);
            } finally {
                lock.unlock();
            }
        }
        
        /**
         * Fills the request and sends the reply. Only when sendReply returns a non-zero value are
         * pre-acknowledgement and the COD report done. A failed report is logged and not passed
         * on.
         */
        protected void handleReceiveMessage(MessageHandle mh, WireMessage msg, boolean isCanceled) {
            request.setCanceled(isCanceled);
            request.setMessage(msg);
            request.setMessageHandle(mh);
            // TODO setMessageHandle null, if error occured , rollback
            if (session.getConnection().sendReply(request) != 0) {
                prepareAcknowledge(msg);
                if (msg != null) {
                    try {
                        MessageUtils.sendCodReportMessage(msg, server, getDestinationName());
                    } catch (Exception e) { //ignore this failure.
                        log.warning("Failed to send COD report message", e);
                    }
                }
            }
        }
    }
    
    /**
     * Outside an XA branch (xid null) the handle is registered with the session; under XA it is
     * not. A null message gives a null handle.
     */
    private MessageHandle beforeDeliverMessage(WireMessage msg, Xid xid) {
        MessageHandle mh = null;
        if (msg != null) {
            mh = msg.getMessageHandle();
            if (xid == null) {
                session.addMessage(mh);
            }
        }
        return mh;
    }
    
    protected abstract WireMessage getMessageNoWait(Xid xid) throws JMSException;

    /**
     * The default ignores the recovered handles; JMSQueueConsumer overrides this to use them.
     */
    protected WireMessage getMessageNoWait(Xid xid, List<MessageHandle> recovedMessages) throws JMSException {
        return getMessageNoWait(xid);
    }

    protected abstract ListenerHandle listenMessage(MessageQueueListener listener, Xid xid, long startTime, long timeout) throws JMSException;

    protected abstract boolean waitReadable(long timeout) throws Exception;
    
    /**
     * connectionId is on the left side of equals, so a message with a null connection id is not
     * treated as local.
     */
    protected boolean isLocalMessage(WireMessage msg) {
        String connId = msg.getConnectionId();
        return connectionId.equals(connId);
    }
    
    private void waitup() {
        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Called by AsyncFetcher.add before each batch is queued.
     */
    protected abstract void initSelfActivation();

    protected abstract void releaseSelfActivation();

    protected abstract void notifyWaitable();

    protected abstract String getDestinationName();

    @Override
    public String toString() {
        return "JMSConsumerconsumerId:"+this.consumerId+", state: "+this.state+"]";
    }
    
    /**
     * Acts only for a non-null message in a non-transacted session with pre-ack enabled. The ack
     * runs through ackPolicy.serverAck, and a failed ack is only logged.
     */
    private void prepareAcknowledge(final WireMessage msg) {
        if (msg != null && !session.isTransacted() && ackPolicy.isPreAck()) {
            ackPolicy.serverAck(new Runnable() {
                @Override
                public void run() {
                    try {
                        session.ack(null, msg.getMessageHandle(), false);
                    } catch (MessageQueueException e) {
                        log.error("Error occured when ack message.", e);
                        // TODO should add to session's lastUndelivered list?
                    }
                }
            });
        }
    }
}
