/*
 * Consumer for a point-to-point queue. It adds itself to the MessageQueue when constructed and
 * removes itself on close. Its fetch and listen hooks go through the session's transaction for
 * this queue and apply the current selector, and waiting, self-activation and naming are passed to
 * the queue.
 */
package com.fensalor.jms.server;

import com.fensalor.jms.server.destination.JMSDestination;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.ListenerHandle;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.MessageQueueListener;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.QueueTransactionFactory;

import java.util.List;

import javax.jms.JMSException;
import javax.transaction.xa.Xid;

class JMSQueueConsumer extends JMSConsumer {
    private MessageQueue queue;
    private MessageSelector selector;
    
    JMSQueueConsumer(JMSSession session, int consumerId, MessageQueue queue, MessageSelector selector, JMSDestination dest) {
        super(session, consumerId, dest);
        this.queue = queue;
        setSelector(selector);
        // Registration happens last, after the queue and selector fields are set.
        queue.addConsumer(this);
    }

    @Override
    void close() throws JMSException {
        // The consumer leaves the queue before the base close sets CLOSED and cancels any pending
        // listener.
        queue.removeConsumer(this);
        super.close();
    }

    @Override
    protected WireMessage getMessageNoWait(Xid xid) throws JMSException {
        // Passing null selects the plain selector fetch in the overload below.
        return getMessageNoWait(xid, null);
    }

    @Override
    protected WireMessage getMessageNoWait(Xid xid, List<MessageHandle> recoveredMessages) throws JMSException {
        // Both hooks get the session's transaction for this xid through a factory built on this
        // queue.
        QueueTransactionFactory factory = new QueueTransactionFactory(queue);
        MQTransaction trans = session.getTransaction(xid, factory);
        try {
            // A null or empty recovered list gives a plain selector fetch; otherwise the recovered
            // handles go to the transaction as well.
            if (recoveredMessages == null || recoveredMessages.isEmpty()) {
                return trans.getMessageNoWait(getSelector(), consumerId);
            } else {
                return trans.getMessageNoWait(getSelector(), consumerId, recoveredMessages);
            }
        } catch(MessageQueueException e) {
            // Queue errors reach callers as JMSException through the converter.
            throw JMSExceptionConverter.convert(e);
        }
    }

    @Override
    protected ListenerHandle listenMessage(MessageQueueListener handle, Xid xid, long startTime, long timeout) throws JMSException {
        QueueTransactionFactory factory = new QueueTransactionFactory(queue);
        MQTransaction trans = session.getTransaction(xid, factory);
        try {
            // The listener receives the current selector together with the start time and timeout
            // that the caller passed in.
            return trans.listenMessage(handle, getSelector(), startTime, timeout);
        } catch(MessageQueueException e) {
            throw JMSExceptionConverter.convert(e);
        }
    }

    @Override
    public String toString() {
        return "JMSConsumer,consumerId:" + consumerId;
    }

    @Override
    protected void initSelfActivation() {
        queue.initSelfActivation();
    }

    @Override
    protected void releaseSelfActivation() {
        queue.releaseSelfActivation();
    }

    @Override
    protected boolean waitReadable(long timeout) throws Exception {
        return queue.waitReadable(timeout);
    }

    @Override
    protected void notifyWaitable() {
        queue.notifyAllWaitable();
    }

    @Override
    protected String getDestinationName() {
        return queue.getQueueName();
    }

    /**
     * The selector can be replaced after construction; each fetch and listen call reads the value
     * current at that moment.
     */
    public void setSelector(MessageSelector selector) {
        this.selector = selector;
    }

    public MessageSelector getSelector() {
        return selector;
    }
}
