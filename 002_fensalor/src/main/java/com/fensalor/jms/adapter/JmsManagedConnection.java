/*
 * Wraps one physical JMS connection and one session as a connector managed connection.
 * getConnection hands out session adapters whose kind is fixed by the request info, and records
 * each one so that cleanup and destroy can invalidate them all. Closed handles and JMS exceptions
 * are reported as connection events to the registered listeners. Once destroy has run, checkValid
 * makes getConnection, associate, dissociate, cleanup and the session and connection accessors
 * throw IllegalStateException. A local transaction is offered only for transacted request info,
 * and XA is always refused here.
 */
package com.fensalor.jms.adapter;

import com.fensalor.connector.cxmgr.DissociatableManagedConnection;

import java.io.PrintWriter;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class JmsManagedConnection implements ManagedConnection,
DissociatableManagedConnection, ExceptionListener {

    protected JmsManagedConnectionFactory mcf;
    protected JmsRequestInfo cri;
    protected Connection jmsc;
    protected Session jmss;

    /**
     * Copy-on-write sets let events be fired and adapters be invalidated while other threads add
     * or remove entries, with no ConcurrentModificationException.
     */
    private Set<ConnectionEventListener> listeners;
    private Set<SessionAdapter> adapters;
    private LocalTransaction localTx;

    /**
     * Set once and never cleared. It makes destroy idempotent and makes checkValid fail from then
     * on.
     */
    private boolean destroyed;

    public JmsManagedConnection(JmsManagedConnectionFactory mcf, JmsRequestInfo cri,
                                Connection jmsc, Session jmss) {
        this.mcf = mcf;
        this.cri = cri;
        this.jmsc = jmsc;
        this.jmss = jmss;
        this.listeners = new CopyOnWriteArraySet<>();
        this.adapters = new CopyOnWriteArraySet<>();
    }

    public Object getConnection(Subject subject, ConnectionRequestInfo info)
    throws ResourceException {
        checkValid();
        // The request info, resolved as at creation, must equal the one this connection was
        // created with, since user, password and client id are fixed on the physical connection.
        if (!cri.equals(mcf.getRequestInfo(subject, info)))
            throw new javax.resource.spi.SecurityException("Re-authentication not supported");
        SessionAdapter adapter;
        // The type chosen at creation decides the handle class. For example, QUEUE (1) yields a
        // QueueSessionAdapter and TOPIC (2) yields a TopicSessionAdapter.
        switch (cri.getConnectionType()) {
        case JmsRequestInfo.UNIFIED:
            adapter = new SessionAdapter(this, mcf, cri);
            break;
        case JmsRequestInfo.QUEUE:
            adapter = new QueueSessionAdapter(this, mcf, cri);
            break;
        case JmsRequestInfo.TOPIC:
            adapter = new TopicSessionAdapter(this, mcf, cri);
            break;
        default:
            throw new ResourceException("Invalid connection type");
        }
        // Registration is what lets cleanup and destroy invalidate this handle later.
        addSessionAdapter(adapter);
        return adapter;
    }

    /**
     * Moves an existing handle onto this managed connection. Any object that is not a
     * SessionAdapter is rejected.
     */
    public void associateConnection(Object o)
    throws ResourceException {
        checkValid();
        if (o instanceof SessionAdapter)
            ((SessionAdapter)o).associateConnection(this);
        else
            throw new ResourceException("Invalid connection handle");
    }

    /**
     * Passing null detaches the handle from any managed connection without invalidating it.
     */
    public void dissociateConnection (Object o) 
    throws ResourceException {
        checkValid();
        if (o instanceof SessionAdapter)
            ((SessionAdapter)o).associateConnection(null);
        else
            throw new ResourceException("Invalid connection handle");
    }

    /**
     * Invalidates all outstanding handles but keeps the physical connection and session open, so
     * the container can hand this managed connection out again.
     */
    public void cleanup()
    throws ResourceException {
        checkValid();
        invalidateSessionAdapters();
    }

    public void destroy()
    throws ResourceException {
        if (destroyed)
            return;
        // Set before closing, so a second call returns early even if the first close threw.
        destroyed = true;
        invalidateSessionAdapters();
        if (jmsc != null) {
            try {
                jmsc.close();
            } catch (JMSException e) {
                throw new ResourceException(e);
            } finally {
                jmsc = null;
                jmss = null;
            }
        }
    }

    public void addConnectionEventListener (ConnectionEventListener listener) {
        listeners.add(listener);
    }

    public void removeConnectionEventListener (ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Registered by the factory as the JMS connection's exception listener, so asynchronous JMS
     * failures become connection-error events for the container.
     */
    public void onException (JMSException e) {
        connectionErrorOccurred(e);
    }

    public XAResource getXAResource()
    throws ResourceException {
        throw new NotSupportedException("XA transaction not supported");
    }

    public LocalTransaction getLocalTransaction() 
    throws ResourceException {
        // Created lazily on first request; later calls return the same instance.
        if (!cri.getTransacted())
            throw new NotSupportedException("Local transaction not supported");
        if (localTx == null)
            localTx = new LocalTransactionImpl(this);
        return localTx;
    }

    public ManagedConnectionMetaData getMetaData()
    throws ResourceException {
        return null;
    }

    public void setLogWriter (PrintWriter out)
    throws ResourceException {
    }

    public PrintWriter getLogWriter() 
    throws ResourceException {
        return null;
    }

    /**
     * Package-level access for the adapters and the local transaction. Both accessors fail once
     * the connection has been destroyed.
     */
    Connection getJmsConnection()
    throws ResourceException {
        checkValid();
        return jmsc;
    }

    Session getJmsSession() 
    throws ResourceException {
        checkValid();
        return jmss;
    }

    JmsManagedConnectionFactory getManagedConnectionFactory() {
        return mcf;
    }

    JmsRequestInfo getRequestInfo() {
        return cri;
    }

    void addSessionAdapter(SessionAdapter adapter) {
        adapters.add(adapter);
    }

    void removeSessionAdapter(SessionAdapter adapter) {
        adapters.remove(adapter);
    }

    /**
     * Each adapter is invalidated before the set is cleared, so no handle is dropped without being
     * invalidated first.
     */
    private void invalidateSessionAdapters() {
        for (SessionAdapter adapter : adapters)
            adapter.invalidate();
        adapters.clear();
    }

    void connectionClosed(SessionAdapter adapter) {
        ConnectionEvent e = new ConnectionEvent(this,
                                                ConnectionEvent.CONNECTION_CLOSED);
        // The handle is attached so that listeners can tell which handle was closed.
        e.setConnectionHandle(adapter);
        for (ConnectionEventListener l : listeners)
            l.connectionClosed(e);
    }

    void connectionErrorOccurred(JMSException je) {
        ConnectionEvent e = new ConnectionEvent(this,
                                                ConnectionEvent.CONNECTION_ERROR_OCCURRED,
                                                je);
        for (ConnectionEventListener l : listeners)
            l.connectionErrorOccurred(e);
    }

    void checkValid() 
    throws ResourceException {
        if (destroyed)
            throw new javax.resource.spi.IllegalStateException("Managed connection destroyed");
    }

}
