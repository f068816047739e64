/*
 * Delivers messages to message endpoints through a connection made by a connection factory that is
 * looked up in JNDI with the activation spec's user name and password. The connection must be a
 * ConnectionAdapter, and each session it creates must be a SessionAdapter. start registers this
 * object as the exception listener, starts the connection and launches maxConcurrentDelivery
 * worker threads. Each thread gets a transacted, client-acknowledge session and its consumer. An
 * XAResource is handed to a worker only when the wrapped JMS session is an XASession. Reconnecting
 * after a lost connection and stopping follow the same flow as the XA listener.
 */
package com.fensalor.jms.adapter;

import com.fensalor.jms.destination.QueueImpl;
import com.fensalor.jms.destination.TopicImpl;
import com.fensalor.jms.transport.ConnectionLostException;
import com.fensalor.jms.util.JMSExceptionConverter;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.XASession;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

/**
 * Delivers messages to message endpoints through sessions of a connection
 * factory looked up in JNDI, using one dedicated worker thread per session.
 */

public class MessageEndpointListenerAdapter extends AbstractMessageEndpointListener {

	/**
	 * Replaced on each start; stop closes the current instance.
	 */
	private ConnectionAdapter connection;

	/**
	 * Creates {@code MessageEndpointListenerAdapter}.
	 * 
	 * @param endpointFactory
	 *            for generating {@link javax.jms.MessageListener} associated with
	 *            {@code MessageEndpointListenerAdapter}
	 * @param activationSpec
	 *            registered with {@code MessageEndpointListenerAdapter}
	 * @param bootstrapContext
	 *            bootstrap context of the resource adapter
	 */
	public MessageEndpointListenerAdapter(MessageEndpointFactory endpointFactory,
			JmsActivationSpec activationSpec, BootstrapContext bootstrapContext) {
		super(endpointFactory, activationSpec, bootstrapContext);
	}

	public void start() throws ResourceException {
		try {
			connection = createConnection(activationSpec);
			connection.setExceptionListener(this);
			connection.start();
			stopping = false;
			// stopping is cleared before the workers start, so a concurrent onException retry loop
			// keeps going until stop is called.
			startMessageWork();
		} catch (JMSException e) {
			throw new ResourceAdapterInternalException(e);
		}
	}

	private void startMessageWork() throws JMSException {
		DedicatedMessageWorker work = null;
		MessageConsumer consumer = null;
		XAResource xar = null;
		for (int i = 0; i < maxConcurrentDelivery; i++) {
			SessionAdapter session = null;
			try {
				// The session is transacted with CLIENT_ACKNOWLEDGE. The cast fails with
				// ClassCastException unless the connection returns a SessionAdapter.
				session = (SessionAdapter) connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
				consumer = createMessageConsumer(session, activationSpec);
			} catch (JMSException e) {
				stop();
				throw e;
			}
			// getJmsSession exposes the wrapped provider session. Only an XASession supplies an
			// XAResource to pass to the worker.
			if (session.getJmsSession() instanceof XASession) {
				xar = ((XASession) session.getJmsSession()).getXAResource();
			}
			work = new DedicatedMessageWorker(this, xar, consumer);
			Thread t = new Thread(work);
			t.start();
		}
	}

	public void stop() {
		// stopping is set before the close, so the reconnect loop in onException ends after its
		// current attempt. A close failure is logged and not rethrown.
		stopping = true;
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				log.error("Failed to close connection", e);
			}
		}
	}

	// --------------------------------------------------------------------------
	// Implementation of interface ExceptionListener
	// --------------------------------------------------------------------------
	public void onException(JMSException ex) {
		// Only a ConnectionLostException starts the reconnect loop. Each failed start is logged
		// and followed by a 60-second sleep on the thread that delivered the exception; an
		// interrupt just shortens that sleep.
		if (ex instanceof ConnectionLostException)
			while (!stopping) {
				try {
					start();
					log.info("Connection lost in message listener, reconnect succeeded.");
					return;
				} catch (ResourceException e) {
					log.warning("Connection lost in message listener, reconnect failed.");
					// Ignore it, we will retry again in 60 seconds
					try {
						Thread.sleep(60 * 1000);
					} catch (InterruptedException ie) {
					}
				}
			}
	}

	/**
	 * Unlike the XA listener, there is no fallback for a missing name: jndiName goes to lookup as
	 * it is. A NamingException is converted to a JMSException.
	 */
	private ConnectionAdapter createConnection(JmsActivationSpec activationSpec) throws JMSException {
		String jndiName = activationSpec.getConnectionFactoryJNDIName();
		ConnectionFactory factory = null;
		try {
			InitialContext context = new InitialContext();
			factory = (ConnectionFactory) context.lookup(jndiName);
		} catch (NamingException e) {
			throw JMSExceptionConverter.convert(e);
		}
		// The factory must produce a ConnectionAdapter, since start and startMessageWork rely on
		// its adapter types.
		ConnectionAdapter consumer = (ConnectionAdapter) factory.createConnection(activationSpec.getUserName(),
				activationSpec.getPassword());
		// The client ID is set only for a durable topic subscription with a non-empty ID.
		if (activationSpec.isTopic() && activationSpec.isDurable()) { // set clientId only for durable subscriber
			String clientId = activationSpec.getClientId();
			if (clientId != null && clientId.length() > 0)
				consumer.setClientID(clientId);
		}
		return consumer;
	}

	/**
	 * Any spec for which isQueue is false is treated as a topic.
	 */
	private static Destination createDestination(JmsActivationSpec activationSpec) {
		return activationSpec.isQueue() ? new QueueImpl(activationSpec.getDestination())
				: new TopicImpl(activationSpec.getDestination());
	}

	/**
	 * Takes a plain Session, so creation goes through the SessionAdapter's own createConsumer or
	 * createDurableSubscriber. noLocal is always false.
	 */
	private static MessageConsumer createMessageConsumer(Session session, JmsActivationSpec activationSpec)
			throws JMSException {

		Destination destination = createDestination(activationSpec);
		boolean isDurable = activationSpec.isTopic() && activationSpec.isDurable();
		String messageSelector = activationSpec.getMessageSelector();
		String subscriptionName = activationSpec.getSubscriptionName();
		return isDurable ? session.createDurableSubscriber((Topic) destination, subscriptionName,
				messageSelector, false) : session.createConsumer(destination, messageSelector, false);
	}
}
