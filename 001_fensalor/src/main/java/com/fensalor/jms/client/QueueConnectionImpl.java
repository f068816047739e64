/*
 * Restricts a connection to the queue domain: it creates QueueSessionImpl sessions and registers
 * them with the shared ConnectionImpl logic. The topic-only durable consumer call is refused.
 */
package com.fensalor.jms.client;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

public class QueueConnectionImpl extends ConnectionImpl implements QueueConnection {
    public QueueConnectionImpl(ConnectionFactoryImpl cf) {
        super(cf);
    }
    
    public QueueSession createQueueSession(boolean transacted, int ackMode) throws JMSException {
        // checkSessionArgument returns the ack mode to use, and that value, not the caller's, is
        // used for both the server-side session and the local object.
        ackMode = checkSessionArgument(transacted, ackMode);
        int id = doCreateSession(transacted, ackMode);
        QueueSessionImpl session = new QueueSessionImpl(this, id, transacted, ackMode);
        // The session is created on the server before the local object exists, so a failure there
        // leaves nothing registered.
        addSession(session);
        return session;
    }
    
    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return super.createConnectionConsumer(queue, messageSelector, sessionPool, maxMessages);
    }
    
    /**
     * Always throws IllegalStateException because durable subscriptions belong to topics.
     */
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
            String subscriptionName, String messageSelector, ServerSessionPool sessionPool,
            int maxMessages) throws JMSException {
        throw new javax.jms.IllegalStateException("invalid domain");
    }
}
