/*
 * Creates and matches managed JMS connections for a connector container. The underlying JMS
 * ConnectionFactory is either given to the constructor or looked up in JNDI on the first
 * createManagedConnection. That lookup uses providerUrl, initialContextFactory and the
 * connectionFactory name, and setResourceAdapter fills any of these still null from the
 * JmsResourceAdapter. The request info selects the path: an XA connection and XA session wrapped
 * in XAManagedConnection, or a plain connection with a non-transacted session. Password
 * credentials in a Subject that belong to this factory override the user and password in the
 * request info before creation or matching.
 */
package com.fensalor.jms.adapter;

import com.fensalor.jms.util.JmsIOHelper;

import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;
import javax.naming.NamingException;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

public class JmsManagedConnectionFactory
implements ManagedConnectionFactory, ResourceAdapterAssociation {

    private static final long serialVersionUID = 4356726336047796230L;

    /**
     * When the request info selects XA, this factory must also implement XAConnectionFactory,
     * because it is cast to that type.
     */
    private ConnectionFactory xacf;

    private String initialContextFactory;
    private String providerUrl;
    private String connectionFactory;

    /**
     * Returns initialContextFactory of the ManagedConnectionFactory
     * 
     * @return initialContextFactory
     */
    public String getInitialContextFactory() {
        return initialContextFactory;
    }

    /**
     * Sets the initialContextFactory
     * 
     * @param factory
     */
    public void setInitialContextFactory(String factory) {
        this.initialContextFactory = factory;
    }

    /**
     * Returns providerUrl.
     * 
     * @return providerUrl
     */
    public String getProviderUrl() {
        return this.providerUrl;
    }

    /**
     * Sets the providerUrl
     * 
     * @param url
     */
    public void setProviderUrl(String url) {
        this.providerUrl = url;
    }

    public JmsManagedConnectionFactory() {
    }

    public JmsManagedConnectionFactory(ConnectionFactory xacf) {
        this.xacf = xacf;
    }

    /**
     * Every connection the returned factory creates goes through the container's manager cxm
     * together with this factory.
     */
    public Object createConnectionFactory(ConnectionManager cxm)
    throws ResourceException {
        return new JmsConnectionFactory(this, cxm);
    }

    public Object createConnectionFactory()
    throws ResourceException {
        throw new NotSupportedException("NYI");
    }

    public ManagedConnection createManagedConnection (Subject subject, ConnectionRequestInfo info)
    throws ResourceException {
        // Runs first so that xacf is non-null in both branches below.
        initConnectionFactory();
        JmsRequestInfo ri = getRequestInfo(subject,info);
        if (ri == null)
            throw new ResourceException("Invalid connection request info");
        String clientId = ri.getClientId();
        String userName = ri.getUserName();
        String password = ri.getPassword();
        JmsManagedConnection mc = null;
        Session jmss;
        // For example, transacted false with ackMode 0 takes this branch, while transacted false
        // with ackMode 1 takes the plain one.
        if (ri.isXASupported() == true) {
            XAConnection xac = null;
            try {
                xac = ((XAConnectionFactory) xacf).createXAConnection (userName, password);
                // The client id is set before any session is created, since JMS accepts
                // setClientID only immediately after the connection is made.
                if (clientId != null)
                    xac.setClientID(clientId);
                XASession xas = xac.createXASession();
                mc = new XAManagedConnection(this, ri, xac, xas);
                // The exception listener is attached only after the wrapper exists, so
                // asynchronous errors are forwarded as connection-error events.
                xac.setExceptionListener(mc);
            } catch (JMSException e) {
                // Closes the partially built connection and swallows any close error, so the
                // caller sees the original JMSException wrapped.
                if (xac != null) {
                    try {
                        xac.close();
                    } catch (Exception e2) {
                    }
                }
                throw new ResourceException(e);
            }
        } else {
            Connection jmsc = null;
            try {
                jmsc = xacf.createConnection (userName, password);
                if (clientId != null)
                    jmsc.setClientID(clientId);
                // A non-transacted session using the requested acknowledge mode.
                jmss = jmsc.createSession (false, ri.getAcknowledgeMode());
                mc = new JmsManagedConnection(this, ri, jmsc, jmss);
                jmsc.setExceptionListener(mc);
            } catch (JMSException e) {
                if (jmsc != null) {
                    try {
                        jmsc.close();
                    } catch (Exception e2) {
                    }
                }
                throw new ResourceException(e);
            }
        }
        return mc;
    }

    /**
     * Returns the first candidate built by an equal factory with equal request info, after subject
     * credentials have been applied. Entries that are not JmsManagedConnection are skipped, and
     * null tells the container to create a new one.
     */
    public ManagedConnection matchManagedConnections (Set set, Subject subject, ConnectionRequestInfo info)
    throws ResourceException {
        JmsRequestInfo ri = getRequestInfo(subject, info);
        Iterator it = set.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof JmsManagedConnection) {
                JmsManagedConnection mc = (JmsManagedConnection) o;
                if (this.equals(mc.getManagedConnectionFactory()) &&
                    JmsRequestInfo.isEqual(ri,mc.getRequestInfo()))
                    return mc;
            }
        }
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
     * Any info that is not a JmsRequestInfo, including null, becomes a unified request with no
     * credentials. A JmsRequestInfo that is passed in is modified in place, not copied.
     */
    JmsRequestInfo getRequestInfo (Subject subject, ConnectionRequestInfo info)
    throws ResourceException {
        final JmsRequestInfo ri;
        if (info instanceof JmsRequestInfo)
            ri = (JmsRequestInfo) info;
        else
            ri = new JmsRequestInfo (JmsRequestInfo.UNIFIED, null, null);

        // Update the JmsRequestInfo with the information from the subject
        if (subject != null)
            AccessController.doPrivileged (new PrivilegedAction() {
                public Object run() {
                    Set creds = subject.getPrivateCredentials(PasswordCredential.class);
                    Iterator it = creds.iterator();
                    while (it.hasNext()) {
                        PasswordCredential pc = (PasswordCredential) it.next();
                        // Only credentials issued for this factory apply. If several match, the
                        // last one iterated wins.
                        if (JmsManagedConnectionFactory.this.equals(pc.getManagedConnectionFactory())) {
                            ri.setUserName(pc.getUserName());
                            ri.setPassword(new String(pc.getPassword()));
                        }
                    }
                    return null;
                }
            });
        return ri;
    }

    /**
     * Returns connection factory name.
     * 
     * @return connection factory name
     */
    public String getConnectionFactory() {
        return this.connectionFactory;
    }

    /**
     * Sets the connection factory name.
     * 
     * @param connectionFactoryName
     */
    public void setConnectionFactory(String connectionFactoryName) {
        this.connectionFactory = connectionFactoryName;
    }

    /**
     * Initializes the ConnectionFactory in case there has not been set as an
     * property of this resource adapter.
     * 
     * @throws ResourceException
     */
    private void initConnectionFactory() throws ResourceException {
        // Looks up only once; after that the cached factory is reused. A NamingException is
        // wrapped in a ResourceException.
        if (this.xacf == null)
            try {
                xacf = (ConnectionFactory) JmsIOHelper.getInitContext(
                    this.providerUrl,
                    this.initialContextFactory).lookup(
                        this.connectionFactory);
            } catch (NamingException e) {
                throw new ResourceException(e);
            }
    }

    /**
     * Return <code>null</code> as resource adapter.
     * 
     * @see javax.resource.spi.ResourceAdapterAssociation#getResourceAdapter()
     */
    public ResourceAdapter getResourceAdapter() {
        // Returns null even after setResourceAdapter, because the adapter itself is not stored.
        return null;
    }

    /**
     * Values already set on this factory win. For example, with providerUrl set here and
     * connectionFactory null, only connectionFactory is copied from the adapter.
     */
    public void setResourceAdapter(ResourceAdapter adapter) throws ResourceException {
        // Must be JmsResourceAdapter instance
        if (!(adapter instanceof JmsResourceAdapter))
            throw new ResourceException("ResourceAdapter is not of type: "
                + JmsResourceAdapter.class.getName());

        JmsResourceAdapter actualRa = (JmsResourceAdapter) adapter;

        // If property of ManagedConnectionFactory is not set, inherit that of
        // JmsResourceAdapter.
        if (getProviderUrl() == null)
            setProviderUrl(actualRa.getProviderUrl());
        if (getConnectionFactory() == null)
            setConnectionFactory(actualRa.getConnectionFactory());
        if (getInitialContextFactory() == null)
            setInitialContextFactory(actualRa.getInitialContextFactory());

    }

}
