/*
 * Receives topic messages for one consumer through a temporary queue created for its connection.
 * That queue is subscribed, with the consumer's selector, to each given topic broker, and each
 * topic is registered with the topic manager. Waiting, wake-up and self-activation calls and queue
 * transactions all act on this one queue. Closing undoes the subscriptions and registrations,
 * drops the session's transaction info for the consumer's group, and removes the temporary queue.
 */
package com.fensalor.jms.server;

import com.fensalor.jms.server.destination.JMSDestination;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.topic.TopicBroker;
import com.fensalor.mq.topic.TopicManager;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.QueueTransaction;

import java.util.List;

import javax.jms.JMSException;
import javax.transaction.xa.Xid;

class JMSTopicConsumer extends JMSBaseTopicConsumer {

    /**
     * Kept so close can unsubscribe from exactly the brokers subscribed in the constructor.
     */
    private final List<TopicBroker> brokers;
    /**
     * Set to null by close, which makes a second close return early.
     */
    private LocalQueue messageQueue;

    //subscribes a temporary queue to each of the given brokers
    JMSTopicConsumer(JMSSession session, int consumerId, String name,
                     List<TopicBroker> brokers, MessageSelector selector,
                     boolean noLocal, JMSDestination dest)
                     throws JMSException
    {
        super(session, consumerId, dest, noLocal, selector);
        this.brokers = brokers;
        try {
            messageQueue = server.getTemporaryQueueManager()
                .CreateTemporarySubscriber(session.getConnection().getConnectionId());
        }catch (Exception e) {
            // A creation failure is converted before any broker subscription is made, so there is
            // nothing to undo.
            throw JMSExceptionConverter.convert(e);
        }

        TopicManager topicManager = server.getTopicManager();
        // Each broker gets both a subscription and a topic-consumer registration; close reverses
        // both for every broker in the same list.
        for (TopicBroker broker : brokers) {
            broker.addSubscriber(messageQueue, selector);
            topicManager.addTopicConsumer(broker.getTopicName());
        }
    }

    public MQTransaction createTransaction(Xid xid) throws MessageQueueException
    {
        // Transactions for this consumer act on its temporary queue.
        return new QueueTransaction(messageQueue, xid);
    }

    void close() throws JMSException
    {
        // The base close runs first; the queue-side cleanup below happens only when the temporary
        // queue is still present.
        super.close();

        if (messageQueue == null) return;

        TopicManager manager = server.getTopicManager();
        for (TopicBroker broker : brokers) {
            broker.removeSubscriber(messageQueue);
            manager.removeTopicConsumer(broker.getTopicName());
        }

        // Clears the coordinator's record for this consumer's group before the temporary queue is
        // removed.
        session.removeTransactionInfo(getGroupName());

        server.getTemporaryQueueManager().removeTemporaySubscriber(messageQueue);
        messageQueue = null;
    }

    public String toString() {
        return "JMSConsumer, " + "consumerId: " + consumerId;
    }

    protected void initSelfActivation() {
        messageQueue.initSelfActivation();
    }

    protected void releaseSelfActivation() {
        messageQueue.releaseSelfActivation();
    }
    protected boolean waitReadable(long timeout)
        throws Exception {
        return messageQueue.waitReadable(timeout);
    }

    protected void notifyWaitable() {
        messageQueue.notifyAllWaitable();
    }

    protected String getDestinationName() {
        return messageQueue.getQueueName();
    }
}
