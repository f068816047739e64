/*
 * XA connection for the topic domain: topic sessions are built as XATopicSessionImpl with the same
 * creation request as XAConnectionImpl, and the arguments of createTopicSession are ignored.
 * Inherited createXASession and createSession still return a plain XASessionImpl.
 */
package com.fensalor.jms.client;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class XATopicConnectionImpl extends XAConnectionImpl
    implements XATopicConnection {

    public XATopicConnectionImpl(ConnectionFactoryImpl factory) {
        super(factory);
    }

    public XATopicSession createXATopicSession() throws JMSException {
        // Same session request as XAConnectionImpl, wrapped in the topic-capable session class.
        int sessionId = doCreateSession(false, Session.SESSION_TRANSACTED);
        XATopicSessionImpl session = new XATopicSessionImpl(this, sessionId);
        addSession(session);
        return session;
    }

    public TopicSession createTopicSession(boolean transacted,
                                           int acknowledgeMode)
        throws JMSException
    {
        // The cast holds because XATopicSessionImpl implements TopicSession.
        return (TopicSession) createXATopicSession();
    }

    @Override
    public ConnectionConsumer createConnectionConsumer(Topic topic,
                                                       String messageSelector,
                                                       ServerSessionPool sessionPool,
                                                       int maxMessages)
        throws JMSException
    {
        // Delegates unchanged; this override only narrows the destination to Topic.
        return super.createConnectionConsumer(topic, messageSelector, sessionPool, maxMessages);
    }

}
