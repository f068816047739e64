/*
 * Adapts the generic producer to the TopicPublisher interface. Each publish method forwards to the
 * inherited send overload with the same arguments, so publishing and sending share one path, and
 * getTopic casts the producer's destination.
 */
package com.fensalor.jms.client;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * Publisher of a topic session; XA topic sessions build it too, hence the SessionImpl parameter.
 */
public class TopicPublisherImpl extends MessageProducerImpl implements TopicPublisher {

    TopicPublisherImpl(SessionImpl session, Topic topic) throws JMSException {
        super(session, topic);
    }

    public Topic getTopic() throws JMSException {
        return (Topic) getDestination();
    }

    public void publish(Message message) throws JMSException {
        // The one-argument send targets the topic this publisher was built with.
        send(message);
    }

    public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        send(message, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic topic, Message message) throws JMSException {
        // This class declares no send overloads, so the call resolves to the inherited send that
        // takes a Destination and cannot recurse here.
        send(topic, message);
    }

    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        send(topic, message, deliveryMode, priority, timeToLive);
    }
}
