/*
 * A session adapter for the topic domain that adds publishers and non-durable subscribers, tracked
 * like the base class's producers and consumers. Queue-only operations are refused with
 * IllegalStateException. Both creation methods take the lock, reattach through checkState, build
 * the provider object eagerly, and only then register the adapter.
 */
package com.fensalor.jms.adapter;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class TopicSessionAdapter extends SessionAdapter
        implements TopicSession {

    public TopicSessionAdapter(JmsManagedConnection mc, JmsManagedConnectionFactory mcf, JmsRequestInfo cri) {
        super(mc, mcf, cri);
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException {
        lock();
        try {
            checkState();
            TopicPublisherAdapter publisher = new TopicPublisherAdapter(this, topic);
            // Any failure to build the provider producer propagates before addProducer, so the
            // publisher is not tracked.
            publisher.getJmsProducer();
            addProducer(publisher);

            return publisher;
        } finally {
            unlock();
        }
    }
    
    public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        // A null selector and noLocal false.
        return createSubscriber(topic, null, false);
    }
    
    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal) throws JMSException {
        lock();
        try {
            checkState();
            if (topic == null)
                throw new InvalidDestinationException("null topic");

            // A null name makes this a non-durable subscriber, unlike createDurableSubscriber in
            // the base class.
            TopicSubscriberAdapter subscriber = new TopicSubscriberAdapter(this, topic, messageSelector, null, noLocal);
            subscriber.getJmsConsumer();
            
            addConsumer(subscriber);
            return subscriber;
        } finally {
            unlock();
        }
    }
    
    @Override
    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        // This and the other queue overrides below throw for a topic session, whatever the
        // argument.
        throw new javax.jms.IllegalStateException("invalid domain");
    }
    
    @Override
    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        throw new javax.jms.IllegalStateException("invalid domain");
    }
    
    @Override
    public Queue createQueue(String queueName) throws JMSException {
        throw new javax.jms.IllegalStateException("invalid domain");
    }
    
    @Override
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        throw new javax.jms.IllegalStateException("invalid domain");
    }        
}
