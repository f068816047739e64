/*
 * Exposes a JmsResourceAdapter to the message-driven bean runtime. For each bean it builds a
 * JmsActivationSpec from the bean's activation config properties. newInstance builds the adapter
 * around the channel manager and starts it with a fresh bootstrap context before wrapping it. That
 * leaves the adapter ready for endpoint activation.
 */
package com.fensalor.jms.adapter;

import com.fensalor.connector.BootstrapContextImpl;
import com.fensalor.connector.inflow.MessageProviderSupport;
import com.fensalor.deploy.runtime.ConfigProperties;
import com.fensalor.deploy.runtime.MessageDrivenBeanModel;
import com.fensalor.jms.channel.JMSServerChannelManager;

import java.beans.IntrospectionException;

import javax.jms.MessageListener;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ResourceAdapter;

/**
 * Message provider backed by a JmsResourceAdapter.
 */
public class JmsMessageProvider extends MessageProviderSupport {
	public static final String JMS_MESSAGE_PROVIDER_ID = ":jms";
	private final JmsResourceAdapter ra;
	/**
	 * The config properties of <code>ActivationSpec</code> implementation
	 * class.
	 */
	private volatile ConfigProperties config;

	public static JmsMessageProvider newInstance(JMSServerChannelManager cm) {
		JmsResourceAdapter ra = new JmsResourceAdapter(cm);
		BootstrapContextImpl ctx = new BootstrapContextImpl();
		ra.start(ctx);
		return new JmsMessageProvider(ra);
	}
	
	private JmsMessageProvider(JmsResourceAdapter ra) {
		this.ra = ra;
	}

	public ResourceAdapter getResourceAdapter() {
		return this.ra;
	}

	public Class<MessageListener> getMessageListenerType() {
		return MessageListener.class;
	}

	/**
	 * A lazy cache in a volatile field. Racing threads may each build one, and the last write is
	 * kept.
	 */
	private ConfigProperties getConfigProperties() throws IntrospectionException {
		if (this.config == null)
			this.config = new ConfigProperties(JmsActivationSpec.class);
		return this.config;
	}

	public ActivationSpec createActivationSpec(MessageDrivenBeanModel md) throws ResourceException {
		JmsActivationSpec spec = new JmsActivationSpec();
		// Set before the properties are applied, so the spec is tied to this adapter.
		spec.setResourceAdapter(this.ra);

		try {
			ConfigProperties config = getConfigProperties();
			config.setJavaBeanProperties(spec, md
					.getActivationConfigProperties());
		} catch (ResourceException e) {
			throw e;
		} catch (Exception e) {
			ResourceException re = new ResourceException(e.getMessage());
			re.initCause(e);
			throw re;
		}
		return spec;
	}

	
}
