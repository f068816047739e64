/*
 * XA session for the queue domain: it adds queue receivers and senders to XASessionImpl. A
 * receiver gets a consumer id first, is registered with the session and is started at once if the
 * connection is running.
 */
package com.fensalor.jms.client;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.XAQueueSession;

public class XAQueueSessionImpl extends XASessionImpl implements
        QueueSession, XAQueueSession {

    public XAQueueSessionImpl(ConnectionImpl connection, int sessionId) {
        super(connection, sessionId);
    }

    public QueueSession getQueueSession() {
        // The object itself already implements QueueSession.
        return this;
    }

    public QueueReceiver createReceiver(Queue queue) throws JMSException {
        // The default is no selector.
        return createReceiver(queue, null);
    }

    public QueueReceiver createReceiver(Queue queue,
            String messageSelector) throws JMSException {
        // noLocal is always false for queue receivers.
        int consumerId = doCreateConsumer(queue, messageSelector, false);
        QueueReceiverImpl receiver = new QueueReceiverImpl(this, consumerId, queue, messageSelector);

        ConnectionImpl conn = getConnection();
        // Adding the receiver and checking isStarted under the connection's monitor keep the two
        // as one step for other code locking that object.
        synchronized (conn) {
            addConsumer(receiver);
            if (conn.isStarted()) {
                receiver.start();
            }
        }

        return receiver;
    }

    public QueueSender createSender(Queue queue) throws JMSException {
        // A closed session fails here before a sender is built.
        checkState();
        return new QueueSenderImpl(this, queue);
    }

}
