/*
 * Shared base for JMS message consumers. The constructor takes the requestor, the thread pool and
 * the wire coder from the owning session and its connection factory, and builds an acknowledgement
 * policy from the destination's options. The public receive calls turn JMS timeouts into one value
 * for the abstract receiveMessage. consumeMessage runs a listener between the policy's two
 * acknowledgement steps. The request helpers build server commands from the session id and this
 * consumer's id, so they need session and requestor, which cleanup sets to null.
 */
package com.fensalor.jms.client;

import com.fensalor.jms.client.policy.AckPolicy;
import com.fensalor.jms.client.transport.MessageEncodingFactory;
import com.fensalor.jms.destination.DestinationImpl;
import com.fensalor.jms.message.MessageImpl;
import com.fensalor.jms.transport.CloseConsumer;
import com.fensalor.jms.transport.ReceiveMessage;
import com.fensalor.jms.transport.StartConsumer;
import com.fensalor.jms.transport.StopConsumer;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.jms.util.JmsMessageCoder;
import com.fensalor.mq.message.MessageCoding;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.transport.Requestor;
import com.fensalor.util.ThreadPool;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public abstract class BaseMessageConsumerImpl implements BaseMessageConsumer {
    protected static final Logger log = Logger.getLogger("JMS.Message.Consumer");

    protected SessionImpl session;

    protected final int consumerId;

    protected Requestor requestor;

    protected final DestinationImpl destination;

    protected final String messageSelector;
    protected final boolean noLocal;
    /**
     * Volatile, so a listener set on one thread is seen by threads that read it without a lock.
     */
    protected volatile MessageListener asyncMessageListener;

    /**
     * Set once the consumer is closed; from then on checkState makes every guarded getter throw
     * IllegalStateException.
     */
    protected java.util.concurrent.atomic.AtomicBoolean closed =
        new java.util.concurrent.atomic.AtomicBoolean(false);

    protected final ThreadPool threadPool;

    protected final MessageCoding coder;
    protected final AckPolicy ackPolicy;
    protected final AtomicBoolean connStarted = new AtomicBoolean(false);

    BaseMessageConsumerImpl(SessionImpl session, int consumerId, Destination destination,
                            String messageSelector, boolean noLocal) throws JMSException {
        // Fetched once per consumer and later used by handWireMessage to decode incoming wire
        // messages.
        this.coder = MessageEncodingFactory.getInstance().getMessageEncoding();
        this.session = session;
        this.requestor = session.getRequestor();
        this.consumerId = consumerId;
        this.destination = (DestinationImpl) destination;
        this.messageSelector = messageSelector;
        this.noLocal = noLocal;
        this.threadPool = session.getConnection().getConnectionFactory().getThreadPool();

        // The three ack options come from the destination, with defaults false, false and 0. They
        // are combined with the session's acknowledge mode.
        boolean ackPre = this.destination.getOptionBooleanValue(ClientURLOptionConstants.POLICY_ACK_PRE, false);
        boolean ackAsync = this.destination.getOptionBooleanValue(ClientURLOptionConstants.POLICY_ACK_ASYNC, false);
        int ackBatchSize = this.destination.getOptionIntValue(ClientURLOptionConstants.POLICY_ACK_BATCHING, 0);
        ackPolicy = new AckPolicy(ackPre, ackAsync, ackBatchSize,
                                  session.getAcknowledgeMode(), threadPool);
    }

    public int getConsumerId() {
        return consumerId;
    }

    public Destination getDestination() throws JMSException {
        checkState();
        return destination;
    }

    public String getMessageSelector() throws JMSException {
        checkState();
        return messageSelector;
    }

    public boolean getNoLocal() throws JMSException {
        checkState();
        return noLocal;
    }

    public MessageListener getMessageListener() throws JMSException {
        checkState();
        return (asyncMessageListener);
    }

    public javax.jms.Message receive() throws javax.jms.JMSException {
        return (receive(-1L));
    }

    public javax.jms.Message receive(long timeout) throws javax.jms.JMSException {
        // JMS treats receive(0) like receive(), so 0 becomes -1, the value receive() passes. Only
        // receiveNoWait reaches receiveMessage with 0.
        if (timeout == 0)
            timeout = -1;
        return (receiveMessage(timeout));
    }

    public javax.jms.Message receiveNoWait() throws javax.jms.JMSException {
        return (receiveMessage(0));
    }

    /**
     * timeout is 0 for no-wait and -1 for receive() or receive(0). Any other value is the
     * caller's, and negatives pass through unchanged.
     */
    protected abstract javax.jms.Message receiveMessage(long timeout) throws javax.jms.JMSException;

    protected void consumeMessage(MessageListener ml, WireMessage wm)
        throws MessageQueueException, JMSException
    {
        final MessageImpl jm = (MessageImpl)wm.getWrappedMessage();

        // The policy is told about the message before the listener runs, and acknowledges only
        // after onMessage returns. If the listener throws, clientAck is skipped.
        ackPolicy.clientSetAckable(wm, session);

        MessageHandle handle = wm.getMessageHandle();
        // Holding the session monitor means the listener never runs at the same time as other code
        // synchronized on this session.
        synchronized (session) {
            ml.onMessage(jm);
        }

        ackPolicy.clientAck(handle, wm, session);
    }

    public void abort() {
        cleanup();
    }

    /**
     * After this, onException does nothing, because it checks for a null session.
     */
    protected void cleanup() {
        session = null;
        requestor = null;
    }

    void checkState() throws JMSException {
        if (closed.get())
            throw new javax.jms.IllegalStateException("Consumer closed.");
    }

    protected void sendStopConsumerRequest() throws Exception {
        requestor.request(new StopConsumer(session.getSessionId(), consumerId));
    }

    protected void sendStartConsumerRequest() throws Exception {
        requestor.request(new StartConsumer(session.getSessionId(), consumerId));
    }

    protected void sendCloseConsumerRequest() throws Exception {
        requestor.request(new CloseConsumer(session.getSessionId(), consumerId));
    }

    /**
     * The request carries the session's transaction id and checksum algorithm. poll is passed
     * through as given.
     */
    protected ReceiveMessage sendReceiveMessageRequest(long timeout, boolean poll) throws Exception {
        ReceiveMessage rm = new ReceiveMessage(session.getSessionId(), consumerId, timeout,
                                               session.getXid(), poll, session.getCheckSumAlg());
        return requestor.request(rm);
    }

    protected void onException(Throwable e) {
        // Copied to a local so that a cleanup on another thread cannot set the field to null
        // between the check and the call.
        SessionImpl s = this.session;
        if (s != null)
            s.onException(JMSExceptionConverter.convert(e));
    }

    /**
     * A null wire message is returned as null. Otherwise the handle is attached and the message
     * decoded and made read-only. The wire message passed in is returned, not the decoded object.
     */
    protected WireMessage handWireMessage(MessageHandle handle, WireMessage wm) throws Exception {
        if (wm != null) {
            wm.setMessageHandle(handle);
            MessageImpl jm = JmsMessageCoder.decode(wm, coder);
            jm.setReadOnly(true);
        }
        return wm;
    }

}
