/*
 * Restricts a session to the queue domain: it creates queue senders and receivers, while every
 * topic-only operation throws IllegalStateException. Receivers are registered with the server
 * first, then added to the session and started if the connection is already running.
 */
package com.fensalor.jms.client;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class QueueSessionImpl extends SessionImpl implements QueueSession {
    public QueueSessionImpl (ConnectionImpl connection, int id, 
            boolean transacted, int ackMode) {
        super(connection, id, transacted, ackMode);    
    }
    
    /**
     * The closed-state check runs before the sender is built, so a closed session throws here and
     * not later.
     */
    public QueueSender createSender(Queue queue) throws JMSException {
        checkState();
        return new QueueSenderImpl(this, queue);
    }
    
    public QueueReceiver createReceiver(Queue queue) throws JMSException {
        return createReceiver(queue, null);
    }
    
    /**
     * A null selector, as used by the one-argument overload, is passed on unchanged to the server
     * and the receiver.
     */
    public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
        int consumerId = doCreateConsumer(queue, messageSelector, false);
        QueueReceiverImpl receiver = new QueueReceiverImpl(this, consumerId, queue, messageSelector); 
        ConnectionImpl connection = getConnection();
        // The connection's monitor is held while the consumer is added and isStarted is checked,
        // so other code that locks the connection sees both steps together.
        synchronized (connection) {
            addConsumer(receiver);
            if (connection.isStarted()) {
                receiver.start();
            }
        }
        return receiver;
    }
    
    /**
     * Each topic-only method below throws IllegalStateException with "invalid domain" and never
     * contacts the server.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        throw new javax.jms.IllegalStateException("invalid domain");
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, 
            boolean noLocal) throws JMSException {
        throw new javax.jms.IllegalStateException("invalid domain");
    }

    public Topic createTopic(String topicName) throws JMSException {
        throw new javax.jms.IllegalStateException("invalid domain");
    }

    
    public TemporaryTopic createTemporaryTopic() throws JMSException {
        throw new javax.jms.IllegalStateException("invalid domain");
    }

    public void unsubscribe(String name) throws JMSException {
        throw new javax.jms.IllegalStateException("invalid domain");
    }
}
