/*
 * XA session for the topic domain: it adds subscribers and publishers to XASessionImpl. A
 * subscriber gets a consumer id first, is wrapped in TopicSubscriberImpl, is registered with the
 * session and is started at once if the connection is running. This follows the same steps as
 * TopicSessionImpl.
 */
package com.fensalor.jms.client;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XATopicSession;

public class XATopicSessionImpl extends XASessionImpl implements
        TopicSession, XATopicSession {

    public XATopicSessionImpl(ConnectionImpl connection, int sessionId) {
        super(connection, sessionId);
    }

    public TopicSession getTopicSession() {
        return this;
    }

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        // The defaults are no selector and noLocal false.
        return createSubscriber(topic, null, false);
    }

    public TopicSubscriber createSubscriber(Topic topic,
                                            String messageSelector,
                                            boolean noLocal)
        throws JMSException
    {
        // The consumer id exists before the subscriber object and is passed into the consumer the
        // factory builds.
        int consumerId = doCreateConsumer(topic, messageSelector, noLocal);
        TopicSubscriberImpl subscriber = new TopicSubscriberImpl(this, consumerId, topic, messageSelector, noLocal);

        ConnectionImpl conn = getConnection();
        // Adding the subscriber and checking isStarted under the connection's monitor keep the two
        // as one step; otherwise the subscriber is left stopped.
        synchronized (conn) {
            addConsumer(subscriber);
            if (conn.isStarted()) {
                subscriber.start();
            }
        }

        return subscriber;
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException {
        // A closed session fails here before a publisher is built.
        checkState();
        return new TopicPublisherImpl(this, topic);
    }


}
