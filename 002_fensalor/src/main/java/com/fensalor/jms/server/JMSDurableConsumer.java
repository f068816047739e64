/*
 * Consumer for a durable topic subscription: it keeps the topic consumer behaviour from
 * JMSBaseTopicConsumer and sends transactions, waiting, self-activation and naming to the
 * DurableSubscription.
 */
package com.fensalor.jms.server;

import com.fensalor.jms.server.destination.JMSDestination;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.server.DurableTransaction;
import com.fensalor.mq.topic.DurableSubscription;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.QueueTransactionFactory;

import javax.transaction.xa.Xid;

class JMSDurableConsumer extends JMSBaseTopicConsumer {
    private DurableSubscription durable;

    JMSDurableConsumer(JMSSession session, int consumerId, DurableSubscription durable, boolean noLocal, JMSDestination dest) {
        super(session, consumerId, dest, noLocal, null);
        this.durable = durable;
        // The inherited groupName is taken from a factory built on the subscription's durable
        // queue, not on the topic.
        QueueTransactionFactory factory = new QueueTransactionFactory(durable.getDurableQueue());
        this.groupName = factory.getGroupName();
    }

    @Override
    public MQTransaction createTransaction(Xid xid) throws MessageQueueException {
        // Each transaction is bound to this subscription and the given xid.
        return new DurableTransaction(durable, xid);
    }

    public String getDurableName() {
        return durable.getDurableName();
    }

    @Override
    public String toString() {
        return "JMSDurableConsumer, consumerId: " + consumerId;
    }

    @Override
    protected void initSelfActivation() {
        durable.initSelfActivation();
    }

    @Override
    protected void releaseSelfActivation() {
        durable.releaseSelfActivation();
    }

    @Override
    protected boolean waitReadable(long timeout) throws Exception {
        return durable.waitReadable(timeout);
    }

    @Override
    protected void notifyWaitable() {
        durable.notifyAllWaitable();
    }

    @Override
    protected String getDestinationName() {
        // Returns the durable queue's name rather than the durable name; JMSConsumer uses it when
        // it sends COD reports.
        return durable.getDurableQueueName();
    }
}
