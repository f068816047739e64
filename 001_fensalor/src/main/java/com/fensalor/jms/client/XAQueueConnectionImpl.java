/*
 * XA connection for the queue domain: queue sessions are built as XAQueueSessionImpl with the same
 * creation request as XAConnectionImpl, and the arguments of createQueueSession are ignored.
 * Inherited createXASession and createSession still return a plain XASessionImpl.
 */
package com.fensalor.jms.client;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

public class XAQueueConnectionImpl extends XAConnectionImpl
    implements XAQueueConnection
{
    public XAQueueConnectionImpl(ConnectionFactoryImpl factory) {
        super(factory);
    }

    public XAQueueSession createXAQueueSession() throws JMSException {
        // Same session request as XAConnectionImpl, wrapped in the queue-capable session class.
        int sessionId = doCreateSession(false, Session.SESSION_TRANSACTED);
        XAQueueSessionImpl session = new XAQueueSessionImpl(this, sessionId);
        addSession(session);
        return session;
    }

    public QueueSession createQueueSession(boolean transacted,
                                           int acknowledgeMode)
        throws JMSException
    {
        // The cast holds because XAQueueSessionImpl implements QueueSession.
        return (QueueSession) createXAQueueSession();
    }

    @Override
    public ConnectionConsumer createConnectionConsumer(Queue queue,
                                                       String messageSelector,
                                                       ServerSessionPool sessionPool,
                                                       int maxMessages)
        throws JMSException
    {
        // Delegates unchanged; this override only narrows the destination to Queue.
        return super.createConnectionConsumer(queue, messageSelector, sessionPool, maxMessages);
    }
}
