/*
 * Delivers messages to message endpoints through XA sessions of one XA connection, taken from the
 * channel manager's named connection factory or, when no name is configured, its system factory.
 * start opens the connection and registers this object as its exception listener. It then starts
 * maxConcurrentDelivery plain threads, each running a DedicatedMessageWorker with its own XA
 * session, consumer and XAResource. setChannelManager must be called before start, because
 * createConnection dereferences channelManager. On a ConnectionLostException, onException calls
 * start again every 60 seconds until stop sets stopping.
 */
package com.fensalor.jms.adapter;

import com.fensalor.jms.channel.JMSServerChannelManager;
import com.fensalor.jms.destination.QueueImpl;
import com.fensalor.jms.destination.TopicImpl;
import com.fensalor.jms.transport.ConnectionLostException;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.queue.MessageQueueException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Topic;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.WorkEvent;

/**
 * Delivers messages to message endpoints, using one dedicated worker thread per
 * XA session.
 */
public class MessageEndpointListener extends AbstractMessageEndpointListener {

	/**
	 * Replaced on every call to start, including each reconnect attempt from onException.
	 */
	protected XAConnection connection;
	/**
	 * Must be set before start; both branches of createConnection use it.
	 */
	protected JMSServerChannelManager channelManager;

	/**
	 * Creates {@code MessageEndpointListener}.
	 * 
	 * @param endpointFactory
	 *            for generating {@link javax.jms.MessageListener} associated with
	 *            {@code MessageEndpointListener}
	 * @param activationSpec
	 *            registered with {@code MessageEndpointListener}
	 * @param bootstrapContext
	 *            bootstrap context of the resource adapter
	 */
	public MessageEndpointListener(MessageEndpointFactory endpointFactory,
			JmsActivationSpec activationSpec, BootstrapContext bootstrapContext) {
		super(endpointFactory, activationSpec, bootstrapContext);
	}

	public MessageEndpointFactory getMessageEndpointFactory() {
		return endpointFactory;
	}

	public ActivationSpec getActivationSpec() {
		return activationSpec;
	}

	public void start() throws ResourceException {
		try {
			connection = createConnection(activationSpec);
			// The listener is registered before the connection starts, so a loss that happens once
			// delivery begins still reaches onException.
			connection.setExceptionListener(this);
			connection.start();
			// Cleared here so a reconnect loop in onException keeps retrying until stop sets it
			// again.
			stopping = false;
			startMessageWork();
		} catch (JMSException e) {
			throw new ResourceAdapterInternalException(e);
		}
	}

	/**
	 * Creates one session, consumer and thread per allowed concurrent delivery. If creation fails
	 * partway, stop closes the shared connection and the JMSException propagates. For example,
	 * with maxConcurrentDelivery 3 and a failure on the second session, one worker thread has
	 * already started before the connection is closed, and start wraps the error in
	 * ResourceAdapterInternalException.
	 */
	private void startMessageWork() throws JMSException {
		DedicatedMessageWorker work = null;
		MessageConsumer consumer = null;
		for (int i = 0; i < maxConcurrentDelivery; i++) {
			XASession xa = null;
			try {
				xa = connection.createXASession();
				consumer = createMessageConsumer(xa, activationSpec);
			} catch (JMSException e) {
				stop();
				throw e;
			}
			// The worker gets the session's XAResource together with the consumer created on that
			// same session.
			work = new DedicatedMessageWorker(this, xa.getXAResource(), consumer);
			Thread t = new Thread(work);
			t.start();
		}
	}

	public void stop() {
		// Set before closing, so a reconnect loop running in onException ends after its current
		// attempt. Close failures are only logged, so stop never throws.
		stopping = true;
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				log.error("Failed to close connection", e);
			}
		}
	}

	public void setChannelManager(JMSServerChannelManager channelManager) {
		this.channelManager = channelManager;
	}

	// --------------------------------------------------------------------------
	// Implementation of interface ExceptionListener
	// --------------------------------------------------------------------------
	public void onException(JMSException ex) {
		// Only ConnectionLostException triggers a reconnect; any other exception is ignored. The
		// loop runs on the thread that delivered the exception and blocks it for 60 seconds after
		// each failed start. An interrupt only ends the current sleep early, and the loop then
		// tries again.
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
	 * A non-empty JNDI name selects a named factory. A null or empty name selects the system
	 * factory, and its MessageQueueException is converted to a JMSException.
	 */
	private XAConnection createConnection(JmsActivationSpec activationSpec) throws JMSException {
		XAConnectionFactory factory;
		String jndiName = activationSpec.getConnectionFactoryJNDIName();
		if (jndiName != null && jndiName.length() != 0) {
			factory = (XAConnectionFactory) channelManager.getConnectionFactory(jndiName);
		} else
			try {
				factory = (XAConnectionFactory) channelManager.getSystemConnectionFactory();
			} catch (MessageQueueException e) {
				throw JMSExceptionConverter.convert(e);
			}
		XAConnection consumer = factory.createXAConnection();
		// The client ID is applied only for a durable topic subscription with a non-empty ID;
		// every other case leaves the connection's client ID untouched.
		if (activationSpec.isTopic() && activationSpec.isDurable()) { // set clientId only for durable subscriber
			String clientId = activationSpec.getClientId();
			if (clientId != null && clientId.length() > 0)
				consumer.setClientID(clientId);
		}
		return consumer;
	}

	/**
	 * Any spec for which isQueue is false becomes a topic.
	 */
	private static Destination createDestination(JmsActivationSpec activationSpec) {
		return activationSpec.isQueue() ? new QueueImpl(activationSpec.getDestination())
				: new TopicImpl(activationSpec.getDestination());
	}

	private static MessageConsumer createMessageConsumer(XASession xaSession, JmsActivationSpec activationSpec)
			throws JMSException {
		Destination destination = createDestination(activationSpec);
		// A durable subscriber is created only for a durable topic. Every other case gets a plain
		// consumer with the spec's selector, and noLocal is false in both cases.
		boolean isDurable = activationSpec.isTopic() && activationSpec.isDurable();
		String messageSelector = activationSpec.getMessageSelector();
		String subscriptionName = activationSpec.getSubscriptionName();
		return isDurable ? xaSession.createDurableSubscriber((Topic) destination, subscriptionName,
				messageSelector, false) : xaSession.createConsumer(destination, messageSelector, false);
	}

	// --------------------------------------------------------------------------
	// Implementation of interface WorkListener
	// --------------------------------------------------------------------------
	public void workAccepted(WorkEvent event) {
	}

	/**
	 * These WorkListener callbacks do nothing; the worker threads in startMessageWork are started
	 * directly with new Thread.
	 */
	public void workStarted(WorkEvent event) {
	}

	public void workRejected(WorkEvent event) {
	}

	public void workCompleted(WorkEvent event) {
	}
}
