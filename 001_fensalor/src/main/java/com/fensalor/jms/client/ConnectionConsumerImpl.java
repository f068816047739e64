package com.fensalor.jms.client;

import javax.jms.ConnectionConsumer;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

/**
 * Receives messages for a connection consumer and loads them into sessions taken from the server
 * session pool.
 */
class ConnectionConsumerImpl implements ConnectionConsumer, MessageListener {
    /**
     * The ConnectionConsumer's connection session.
     **/
    private Session consumerSession;

    /**
     * The ServerSessionPool serving the ConnectionConsumer.
     **/
    private ServerSessionPool sessionPool;

    /**
     * The maximum number of messages that can be assigned to a
     * ServerSession at one time.
     **/
    private int maxMessages;

    /**
     * The ExceptionListener for the ConnectionConsumer.
     **/
    private ExceptionListener exceptionListener = null;

    private SessionImpl currentSession = null;

    /**
     * Constructor.
     * @param sess Session to use to create consumer.
     * @param pool Pool of active `ServerSession`s.
     * @param maxMessages Maximum number of messages assigned to a session.
     **/
    ConnectionConsumerImpl(Session sess,
                           ServerSessionPool pool, int maxMessages) {
        this.consumerSession = sess;
        this.sessionPool = pool;
        this.maxMessages = maxMessages;
    }

    /**
     * Set the ConnectionConsumer's ExceptionListener.
     *
     * @param exceptionListener The client-defined ExceptionListener
     **/

    void setExceptionListener(ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.jms.ConnectionConsumer#getServerSessionPool()
     */
    public javax.jms.ServerSessionPool getServerSessionPool()
        throws javax.jms.JMSException {
        return sessionPool;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.jms.ConnectionConsumer#close()
     */
    public void close() throws javax.jms.JMSException {
        // The finally block clears the fields even if closing the session throws; a second close
        // does nothing because consumerSession is already null.
        if (consumerSession != null) {
            try {
                consumerSession.close();
            } finally {
                consumerSession = null;
                sessionPool = null;
                exceptionListener = null;
                currentSession = null;
            }
        }
    }

    /**
     * Synchronized so that currentSession is never swapped by two deliveries at once.
     */
    public synchronized void onMessage(Message m) {
        try {
            // The current session is reused until loadMessage refuses the message; then a new
            // ServerSession is taken from the pool, loaded with the forcing flag set, and started.
            if (currentSession == null ||
                !currentSession.loadMessage(m, maxMessages, false)) {
                ServerSession ss = sessionPool.getServerSession();
                currentSession = (SessionImpl) ss.getSession();
                currentSession.loadMessage(m, maxMessages, true);
                ss.start();
            }
        } catch (JMSException e) {
            // Errors are reported only to the exception listener; with none set the message is
            // dropped silently.
            if (exceptionListener != null)
                exceptionListener.onException(e);
        }
    }
}
