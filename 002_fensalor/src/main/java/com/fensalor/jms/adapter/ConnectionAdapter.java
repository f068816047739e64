/*
 * Presents a JMS Connection to application code, where each Session handed out is a SessionAdapter
 * allocated through the connector ConnectionManager. The allocation carries a JmsRequestInfo
 * holding the credentials and client id. The adapter keeps a list of live sessions and fans start,
 * stop and close out to all of them. It registers itself as event listener on each session's
 * managed connection, so closed handles drop out of the list and connection errors reach the
 * application's exception listener. After close, methods that call checkState throw
 * IllegalStateException.
 */
package com.fensalor.jms.adapter;

import com.fensalor.mq.transport.AbstractConnection;
import com.fensalor.util.Uuid;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

public class ConnectionAdapter implements Connection, ConnectionEventListener {
    
    private ManagedConnectionFactory mcf;

    private ConnectionManager cm;

    private String username;

    private String password;

    private String clientId;

    /**
     * The client id may be set once, and only before the connection is started or a session is
     * created. start, createSessionAdapter and a successful setClientID all clear this flag.
     */
    private boolean allowChangeClientId;

    private ExceptionListener exceptionListener;

    /**
     * Copy-on-write, so the start, stop and close loops iterate a snapshot and do not fail when
     * connectionClosed removes a session mid-loop.
     */
    private List<SessionAdapter> sessions;

    private boolean started;

    private boolean closed;

    public ConnectionAdapter(ManagedConnectionFactory mcf,
        ConnectionManager cm, String username, String password) {
        this.mcf = mcf;
        this.cm = cm;
        this.username = username;
        this.password = password;
        allowChangeClientId = true;
        sessions = new CopyOnWriteArrayList<SessionAdapter>();
    }

    public void setClientID(String clientID) throws JMSException {
        checkState();
        if (!allowChangeClientId) {
            throw new javax.jms.IllegalStateException("Client identifier is not allowed to be changed at this time");
        }
        if (clientID == null) {
            throw new InvalidClientIDException("null client identifier");
        }
        clientId = clientID;
        allowChangeClientId = false;
    }

    public String getClientID() throws JMSException {
        checkState();
        return clientId;
    }

    public void setExceptionListener(ExceptionListener listener) throws JMSException {
        checkState();
        exceptionListener = listener;
    }

    public ExceptionListener getExceptionListener() throws JMSException {
        checkState();
        return exceptionListener;
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        checkState();
        // No physical connection is held by this adapter itself, so metadata is read by allocating
        // a temporary auto-acknowledge session and asking its underlying JMS connection. The
        // session is closed in finally even when getMetaData throws.
        SessionAdapter ss = (SessionAdapter)createSession(false, Session.AUTO_ACKNOWLEDGE);
        try {
            return ss.getJmsConnection().getMetaData();
        } finally {
            ss.close();
        }
    }

    public void start() throws JMSException {
        checkState();
        // Starting freezes the client id even when already started. The started flag makes a
        // repeated start a no-op for the sessions.
        allowChangeClientId = false;
        if (!started) {
            started = true;
            startSessionConnections();
        }
    }

    public void stop() throws JMSException {
        checkState();
        if (started) {
            started = false;
            stopSessionConnections();
        }
    }

    protected SessionAdapter createSessionAdapter(int sessionType, boolean transacted, int ackMode)
        throws JMSException {
        checkState();
        allowChangeClientId = false;
        // Any transacted request is normalized to transacted=false with SESSION_TRANSACTED as ack
        // mode, so transaction intent travels in ackMode alone. For example, createSession(true,
        // AUTO_ACKNOWLEDGE) becomes (false, SESSION_TRANSACTED).
        if (transacted || ackMode == Session.SESSION_TRANSACTED) {
            transacted = false;
            ackMode = Session.SESSION_TRANSACTED;
        }
        JmsRequestInfo info = new JmsRequestInfo(sessionType, transacted,
            ackMode, username, password, clientId);
        SessionAdapter c;
        JmsManagedConnection managedConnection;
        try {
            // The allocated handle is bound to this adapter and its connection manager before use.
            // A ResourceException is rethrown as a JMSException with the original as its cause.
            c = (SessionAdapter)cm.allocateConnection(mcf, info);
            c.setConnectionManager(cm);
            c.setConnectionAdapter(this);
            managedConnection = c.getManagedConnection();
        } catch (ResourceException x) {
            JMSException ex = new JMSException(x.getMessage());
            ex.initCause(x);
            throw ex;
        }

        // A new session follows the connection's current started state. If that call fails, the
        // managed connection is told of the error and the exception propagates, with the session
        // neither listed nor listened to.
        try {
            if (started) {
                c.start();
            } else {
                c.stop();
            }
        } catch (JMSException e) {
            managedConnection.connectionErrorOccurred(e);
            throw e;
        }
        // Registering as listener lets connectionClosed later remove this session from the list.
        managedConnection.addConnectionEventListener(this);
        addSession(c);
        return c;
    }

    public Session createSession(boolean transacted, int ackMode) throws JMSException {
        return createSessionAdapter(0, transacted, ackMode);
    }

    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
        ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new UnsupportedOperationException("createConnectionConsumer");
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
        String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new UnsupportedOperationException("createDurableConnectionConsumer");
    }

    /**
     * Sessions are closed first. invalidate runs in finally, so the adapter is marked closed and
     * drops its references even when a session close throws. A second close does nothing.
     */
    public void close() throws JMSException {
        if (!closed) {
            try {
                closeSessions();
            } finally {
                invalidate();
            }
        }
    }

    /**
     * Nulls the session list, which is why addSession and removeSession check for null when
     * callbacks arrive after close.
     */
    private void invalidate() {
        closed = true;
        mcf = null;
        cm = null;
        username = null;
        password = null;
        clientId = null;
        sessions = null;
        exceptionListener = null;
    }

    private void checkState() throws JMSException {
        if (closed)
            throw new javax.jms.IllegalStateException("Connection closed");
    }

    void addSession(SessionAdapter session) {
        if (sessions != null) {
            sessions.add(session);
        }
    }

    void removeSession(SessionAdapter session) {
        if (sessions != null) {
            sessions.remove(session);
        }
    }

    /**
     * Returns true when any session's underlying connection is a client-side AbstractConnection
     * with this id. ConsumerAdapter uses it to spot messages sent over this same connection for
     * noLocal filtering. Exceptions from one session, including a failed cast, are ignored so the
     * search goes on.
     */
    boolean isLocalConnectionId(Uuid id) {
        for (SessionAdapter session : sessions) {
            try {
                AbstractConnection conn =
                    (AbstractConnection) session.getManagedConnection().getJmsConnection();
                if (conn.isClient()) {
                    if (id.equals(conn.getConnectionId())) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                //ignore
            }
        }
        return false;
    }

    /**
     * Every session is attempted even after one fails, and only the last Throwable caught is
     * rethrown.
     */
    void startSessionConnections() throws JMSException {
        Throwable ex = null;
        for (SessionAdapter session : sessions) {
            try {
                session.start();
            } catch (Throwable t) {
                ex = t;
            }
        }
        if (ex != null) {
            if (ex instanceof JMSException)
                throw (JMSException) ex;
            if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            if (ex instanceof Error)
                throw (Error) ex;
        }
    }

    /**
     * Same collect-and-rethrow-last pattern as startSessionConnections, applied to stop.
     */
    void stopSessionConnections() throws JMSException {
        Throwable ex = null;
        for (SessionAdapter session : sessions) {
            try {
                session.stop();
            } catch (Throwable t) {
                ex = t;
            }
        }
        if (ex != null) {
            if (ex instanceof JMSException)
                throw (JMSException) ex;
            if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            if (ex instanceof Error)
                throw (Error) ex;
        }
    }

    /**
     * Same pattern for close. It is called from close before invalidate.
     */
    private void closeSessions() throws JMSException {
        Throwable ex = null;
        for (SessionAdapter session : sessions) {
            try {
                session.close();
            } catch (Throwable t) {
                ex = t;
            }
        }
        if (ex != null) {
            if (ex instanceof JMSException)
                throw (JMSException) ex;
            if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            if (ex instanceof Error)
                throw (Error) ex;
        }
    }

    public void connectionClosed(ConnectionEvent event) {
        // The event handle is the SessionAdapter given out by createSessionAdapter. Unregistering
        // from its managed connection stops further events for a session that is gone.
        SessionAdapter session = (SessionAdapter)event.getConnectionHandle();
        session.getManagedConnection().removeConnectionEventListener(this);
        removeSession(session);
    }

    public void connectionErrorOccurred(ConnectionEvent event) {
        Exception error = event.getException();
        // Only JMSException errors are forwarded. Other exception types, and any error arriving
        // when no listener is set, are dropped.
        if (exceptionListener != null && error instanceof JMSException) {
            exceptionListener.onException((JMSException)error);
        }
    }

    public void localTransactionStarted(ConnectionEvent event) {
    }

    public void localTransactionCommitted(ConnectionEvent event) {
    }

    public void localTransactionRolledback(ConnectionEvent event) {
    }

    public String toString() {
        String simpleNameString = this.getClass().getSimpleName();
        return "[" + simpleNameString + " with clientID: " + clientId +
            ",started:" + started + ",closed:" + closed + "]";
    }
}
