/*
 * Activates message endpoints and carries JNDI defaults (provider URL, initial context factory,
 * connection factory name) that managed connection factories inherit. start stores the bootstrap
 * context and creates the listener set, and activation needs both. Each activated endpoint gets
 * one listener keyed by its MessageEndpointFactory. Without a channel manager that listener is a
 * MessageEndpointListenerAdapter; with one, it is a MessageEndpointListener wired to the manager.
 * stop stops every listener and clears the state.
 */
package com.fensalor.jms.adapter;

import com.fensalor.jms.channel.JMSServerChannelManager;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

public class JmsResourceAdapter implements ResourceAdapter, Serializable {
    private static final long serialVersionUID = 7986315498786022116L;

    /**
     * Transient, so a deserialized adapter has no context or listeners until start is called
     * again.
     */
    private transient BootstrapContext bootCtx;
    private transient Set<AbstractMessageEndpointListener> listeners;

    /**
     * Null when the no-argument constructor was used, which selects the adapter listener path on
     * activation.
     */
    private JMSServerChannelManager manager;
    private String initialContextFactory;
    private String providerUrl;
    private String connectionFactory;

    /**
     * Returns initialContextFactory of this resource adapter
     * 
     * @return initialContextFactory
     */
    public String getInitialContextFactory() {
        return this.initialContextFactory;
    }

    /**
     * Sets initialContextFactory
     * 
     * @param factory
     *            JNDI InitialContext factory
     */
    public void setInitialContextFactory(String factory) {
        this.initialContextFactory = factory;
    }

    /**
     * Returns providerUrl of this resource adapter.
     * 
     * @return providerUrl
     */
    public String getProviderUrl() {
        return this.providerUrl;
    }

    /**
     * Sets providerUrl
     * 
     * @param url
     *            the url of the provider
     */
    public void setProviderUrl(String url) {
        this.providerUrl = url;
    }

    /**
     * Returns connection factory name of this resource adapter
     * 
     * @return connection factory name
     */
    public String getConnectionFactory() {
        return this.connectionFactory;
    }

    /**
     * Sets connection factory name
     * 
     * @param connectionFactoryName
     *            the name of the ConnectionFactory
     */
    public void setConnectionFactory(String connectionFactoryName) {
        this.connectionFactory = connectionFactoryName;
    }

    public JmsResourceAdapter(JMSServerChannelManager cm) {
        this.manager = cm;
    }
    
    public JmsResourceAdapter() {
    }

    public void start(BootstrapContext ctx) {
        this.bootCtx = ctx;
        this.listeners = new CopyOnWriteArraySet<AbstractMessageEndpointListener>();
    }

    /**
     * Afterwards bootCtx is null, so activation throws and deactivation does nothing until start
     * runs again.
     */
    public void stop() {
        for (AbstractMessageEndpointListener l : listeners)
            l.stop();

        this.bootCtx = null;
        this.listeners = null;
    }

    public void endpointActivation(MessageEndpointFactory mef, ActivationSpec spec)
            throws ResourceException {
        if (bootCtx == null)
            throw new javax.resource.spi.IllegalStateException("Resource adapter not started");
        // Duplicates are detected by factory equality before the spec is validated.
        if (matchEndpointListener(mef) != null)
            throw new ResourceException("Endpoint already activated");
        // Validated before any listener is built, so an invalid spec leaves nothing registered.
        spec.validate();
        AbstractMessageEndpointListener l;
        if (this.manager == null)
        	l = new MessageEndpointListenerAdapter(mef, (JmsActivationSpec)spec, this.bootCtx);
        else {
        	l = new MessageEndpointListener(mef, (JmsActivationSpec)spec, this.bootCtx);
        	((MessageEndpointListener)l).setChannelManager(this.manager);
        }
        // Started before it is added, so a listener whose start throws is never registered.
        l.start();
        listeners.add(l);
    }

    public void endpointDeactivation(MessageEndpointFactory mef, ActivationSpec spec) {
        // Ignored silently when the adapter is not started.
        if (this.bootCtx == null)
            return;
        AbstractMessageEndpointListener l = matchEndpointListener(mef);
        if (l != null) {
            // Removed before stopping, so later lookups no longer find it.
            listeners.remove(l);
            l.stop();
        }
    }

    private AbstractMessageEndpointListener matchEndpointListener(MessageEndpointFactory mef) {
        for (AbstractMessageEndpointListener l : listeners)
            if (l.getMessageEndpointFactory().equals(mef))
                return l;
        return null;
    }

    public XAResource[] getXAResources(ActivationSpec[] specs) 
    throws ResourceException {
        // No XA resources are offered for recovery.
        return new XAResource[0];
    }

}
