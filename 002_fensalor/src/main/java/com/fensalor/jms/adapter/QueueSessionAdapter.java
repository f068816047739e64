/*
 * A SessionAdapter for the queue domain. Senders and receivers are built under the session lock
 * after checkState. Their underlying JMS producer or consumer is created at once, so creation
 * errors surface here, and only then is the wrapper registered with the session. Topic-only
 * operations always throw IllegalStateException with "invalid domain".
 */
package com.fensalor.jms.adapter;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class QueueSessionAdapter extends SessionAdapter implements QueueSession {

	public QueueSessionAdapter(JmsManagedConnection mcf, JmsManagedConnectionFactory connmgr,
			JmsRequestInfo ri) {
		super(mcf, connmgr, ri);
	}

	public QueueSender createSender(Queue queue) throws JMSException {
		lock();
		try {
			checkState();
			QueueSenderAdapter sender = new QueueSenderAdapter(this, queue);
			// Creating the real producer before addProducer means a failure leaves nothing
			// registered. A null queue is not rejected here; it goes to the underlying session's
			// createProducer as it is.
			sender.getJmsProducer();
			addProducer(sender);
			return sender;
		} finally {
			unlock();
		}
	}

	public QueueReceiver createReceiver(Queue queue) throws JMSException {
		// Same as the selector overload with a null selector.
		return createReceiver(queue, null);
	}

	public QueueReceiver createReceiver(Queue queue, String messageSelector)
			throws JMSException {
		lock();
		try {
			checkState();
			// A null queue is rejected before any wrapper or underlying consumer is built.
			if (queue == null)
				throw new InvalidDestinationException("null queue");
			QueueReceiverAdapter consumer = new QueueReceiverAdapter(this, queue, messageSelector);
			// The real consumer is created before registration, so a bad selector or destination
			// fails here and nothing is added to the session.
			consumer.getJmsConsumer();
			addConsumer(consumer);
			return consumer;
		} finally {
			unlock();
		}
	}

	// --------------------------------------------------------------------------
	// Override some methods from interface Session
	// --------------------------------------------------------------------------
	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
		// Durable subscriptions belong to the topic domain, so both overloads refuse them on a
		// queue session.
		throw new javax.jms.IllegalStateException("invalid domain");
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector,
			boolean noLocal) throws JMSException {
		throw new javax.jms.IllegalStateException("invalid domain");
	}

	public Topic createTopic(String topicName) throws JMSException {
		throw new javax.jms.IllegalStateException("invalid domain");
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		throw new javax.jms.IllegalStateException("invalid domain");
	}

	public void unsubscribe(String name) throws JMSException {
		throw new javax.jms.IllegalStateException("invalid domain");
	}
}
