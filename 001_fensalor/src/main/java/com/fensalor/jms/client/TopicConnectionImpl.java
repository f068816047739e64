/*
 * Topic-domain connection: a topic session is made by normalising the session arguments, getting a
 * session id from doCreateSession, wrapping it in TopicSessionImpl and registering it with the
 * connection. Connection consumers are created by the base class.
 */
package com.fensalor.jms.client;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * TopicConnection implementation class.
 */
public class TopicConnectionImpl extends ConnectionImpl implements TopicConnection {

    /**
     * Constructor for TopicConnectionImpl.
     */
    public TopicConnectionImpl(ConnectionFactoryImpl factory) {
        super(factory);
    }

    /**
     * @see javax.jms.TopicConnection#createTopicSession(boolean, int)
     */
    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
            throws JMSException {
        // checkSessionArgument may return an adjusted acknowledge mode, and that value, not the
        // caller's, goes to both the server request and the session.
        acknowledgeMode = checkSessionArgument(transacted, acknowledgeMode);
        int sessionId = doCreateSession(transacted, acknowledgeMode);
        TopicSessionImpl session = new TopicSessionImpl(this, sessionId, transacted, acknowledgeMode);
        // The session is registered with the connection only after its id has been obtained and
        // the object built.
        addSession(session);
        return session;
    }


    /**
     * @see javax.jms.TopicConnection#createConnectionConsumer(javax.jms.Topic, java.lang.String, javax.jms.ServerSessionPool, int)
     */
    public ConnectionConsumer createConnectionConsumer(Topic topic,
                                                       String messageSelector,
                                                       ServerSessionPool sessionPool,
                                                       int maxMessages)
            throws JMSException
    {
        // Delegates unchanged to ConnectionImpl; this override only narrows the destination type
        // to Topic.
        return super.createConnectionConsumer(topic, messageSelector, sessionPool, maxMessages);
    }
}
