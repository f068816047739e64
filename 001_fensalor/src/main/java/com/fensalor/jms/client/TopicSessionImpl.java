/*
 * Topic-domain session: it creates publishers and subscribers, and overrides the queue-only
 * Session factory methods to throw IllegalStateException. A subscriber is created by first
 * obtaining a consumer id from doCreateConsumer, building a TopicSubscriberImpl around it, then
 * registering it with the session and starting it if the connection is already running.
 */
package com.fensalor.jms.client;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * TopicSession implementation class.
 */
public class TopicSessionImpl extends SessionImpl implements TopicSession {

    /**
     * Constructor for TopicSessionImpl.
     */
    public TopicSessionImpl(ConnectionImpl connection, int sessionId,
                            boolean transacted, int acknowledgeMode)
    {
        super(connection, sessionId, transacted, acknowledgeMode);
    }


    /**
     * @see javax.jms.TopicSession#createPublisher(javax.jms.Topic)
     */
    public TopicPublisher createPublisher(Topic topic) throws JMSException {
        // A closed session fails here before a publisher is built.
        checkState();
        return new TopicPublisherImpl(this, topic);
    }


    /**
     * @see javax.jms.TopicSession#createSubscriber(javax.jms.Topic)
     */
    public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        // The defaults are no selector and noLocal false.
        return createSubscriber(topic, null, false);
    }

    /**
     * @see javax.jms.TopicSession#createSubscriber(javax.jms.Topic, java.lang.String, boolean)
     */
    public TopicSubscriber createSubscriber(Topic topic,
                                            String messageSelector,
                                            boolean noLocal)
            throws JMSException
    {
        // The consumer id is obtained before the subscriber object exists and is passed into the
        // consumer the factory builds.
        int consumerId = doCreateConsumer(topic, messageSelector, noLocal);
        TopicSubscriberImpl subscriber = new TopicSubscriberImpl(this, consumerId, topic, messageSelector, noLocal);

        ConnectionImpl conn = getConnection();
        // Adding the subscriber and checking isStarted happen under the connection's monitor, so
        // they form one step for any other code locking that object. A subscriber added to a
        // running connection is started here; otherwise it is left stopped.
        synchronized (conn) {
            addConsumer(subscriber);
            if (conn.isStarted()) {
                subscriber.start();
            }
        }

        return subscriber;
    }


    /**
     * @throws javax.jms.IllegalStateException
     * @see javax.jms.Session#createQueue(java.lang.String)
     */
    @Override
    public Queue createQueue(String queueName) throws JMSException {
        // Queue objects are rejected in the topic domain; the two createBrowser overloads below do
        // the same.
        throw new javax.jms.IllegalStateException("invalid domain");
    }

    /**
     * @throws javax.jms.IllegalStateException
     * @see javax.jms.Session#createTemporaryQueue()
     */
    @Override
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        throw new javax.jms.IllegalStateException("invalid domain");
    }

    /**
     * @throws javax.jms.IllegalStateException
     * @see javax.jms.Session#createBrowser(javax.jms.Queue)
     */
    @Override
    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        throw new javax.jms.IllegalStateException("invalid domain");
    }

    /**
     * @throws javax.jms.IllegalStateException
     * @see javax.jms.Session#createBrowser(javax.jms.Queue, java.lang.String)
     */
    @Override
    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        throw new javax.jms.IllegalStateException("invalid domain");
    }
}
