/*
 * Gives users of a failover connection a stable Session whose server-side SessionImpl can be
 * swapped. clearSession tears down the delegates of all registered consumer and producer adapters
 * and then the SessionImpl; initSession builds a new SessionImpl and rebuilds those adapters on
 * it. Consumers and producers are kept in maps by adapter id so they outlive a reconnect, while
 * every other operation goes straight to the current SessionImpl through current() and is not
 * recreated. initSession, clearSession and the create methods all lock the adapter, so a rebuild
 * never overlaps registering a new consumer or producer.
 */
package com.fensalor.jms.client.failover;

import com.fensalor.jms.client.ConnectionImpl;
import com.fensalor.jms.client.SessionImpl;
import com.fensalor.jms.destination.QueueImpl;
import com.fensalor.jms.destination.TopicImpl;
import com.fensalor.jms.message.BytesMessageImpl;
import com.fensalor.jms.message.MapMessageImpl;
import com.fensalor.jms.message.MessageImpl;
import com.fensalor.jms.message.ObjectMessageImpl;
import com.fensalor.jms.message.StreamMessageImpl;
import com.fensalor.jms.message.TextMessageImpl;
import com.fensalor.jms.util.JMSExceptionConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Session seen by the user of a failover connection. Its SessionImpl is made again on each
 * reconnect, and its consumer and producer adapters with it; the other operations go to the
 * current SessionImpl and fail while disconnected.
 */
public class JMSSessionAdapter implements Session {
	/**
	 * Shared by all adapters in the JVM; close uses the id to remove this adapter from the
	 * connection adapter.
	 */
	private static final AtomicInteger idGenerator = new AtomicInteger(0);
	private final int id;
	private final JMSConnectionAdapter connAdapter;
	private final boolean transacted;
	private final int ackMode;
	/**
	 * Volatile because it is replaced on reconnect and nulled on clear or close, while current and
	 * run read it without a lock.
	 */
	private volatile SessionImpl session;
	/**
	 * Entries persist across reconnects. They are removed only when creation fails or through the
	 * remove...Ref methods.
	 */
	private final ConcurrentHashMap<Integer, JMSMessageConsumerAdapter> consumers = new ConcurrentHashMap<Integer, JMSMessageConsumerAdapter>();
	private final ConcurrentHashMap<Integer, JMSMessageProducerAdapter> producers = new ConcurrentHashMap<Integer, JMSMessageProducerAdapter>();
	/**
	 * compareAndSet on this lets close do its work only once, even when called from several
	 * threads.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private final static Logger log = Logger.getLogger(JMSSessionAdapter.class.getName());

	JMSSessionAdapter(final JMSConnectionAdapter connAdapter, final boolean transacted, final int ackMode) {
		// The first adapter gets id 0, the next 1, and so on.
		this.id = idGenerator.getAndIncrement();
		this.connAdapter = connAdapter;
		this.transacted = transacted;
		this.ackMode = ackMode;
	}

	int getId() {
		return id;
	}

	SessionImpl getSession() {
		return session;
	}

	JMSConnectionFactoryAdapter getJMSConnectionFactoryAdapter() {
		return connAdapter.getJMSConnectionFactoryAdapter();
	}

	/**
	 * Makes the SessionImpl on the current connection, then the consumers and producers on it.
	 */
	synchronized void initSession() throws Exception {
		final ConnectionImpl conn = connAdapter.getConnection();
		// A null connection means not connected now, and a closed adapter is not rebuilt.
		if (conn != null && !closed.get()) {
			// Relies on ConnectionImpl handing out SessionImpl instances.
			session = (SessionImpl) conn.createSession(transacted, ackMode);
			// Runs after session is assigned. An exception from any adapter propagates, leaving
			// session set and the remaining adapters not rebuilt.
			for (final JMSMessageConsumerAdapter consumer : consumers.values()) {
				consumer.initConsumer();
			}
			for (final JMSMessageProducerAdapter producer : producers.values()) {
				producer.initProducer();
			}
			log.info("Init SessionImpl:" + id);
		}
	}

	synchronized void clearSession() {
		// Delegates are cleared before the SessionImpl is closed. A failing close is only logged,
		// so the adapter always ends up with session null.
		for (final JMSMessageConsumerAdapter consumer : consumers.values()) {
			consumer.clearConsumer();
		}
		for (final JMSMessageProducerAdapter producer : producers.values()) {
			producer.clearProducer();
		}
		final SessionImpl session = this.session;
		// Nulled before closing, so a concurrent current() fails with "not connected" instead of
		// using a closing session.
		this.session = null;
		if (session != null) {
			try {
				session.close();
			} catch (final JMSException exp) {
				log.log(Level.SEVERE, "Error occured when close SessionImpl.", exp);
			}
			log.info("Clear SessionImpl:" + id);
		}
	}

	/**
	 * Wakes the threads waiting in the consumers and producers for a delegate.
	 */
	void single() {
		// Unlike initSession and clearSession, this takes no lock.
		for (final JMSMessageConsumerAdapter consumer : consumers.values()) {
			consumer.single();
		}
		for (final JMSMessageProducerAdapter producer : producers.values()) {
			producer.single();
		}
	}

	void removeJMSMessageConsumerAdapterRef(final int id) {
		consumers.remove(id);
	}

	void removeJMSMessageProducerAdapterRef(final int id) {
		producers.remove(id);
	}

	public void close() throws JMSException {
		if (closed.compareAndSet(false, true)) {
			// Snapshots are used because closing an adapter may remove it from these maps during
			// the loop. Unlike clearSession, a failing SessionImpl close propagates here.
			connAdapter.removeJMSSessionAdapterRef(id);
			for (final JMSMessageConsumerAdapter consumer : new ArrayList<JMSMessageConsumerAdapter>(consumers.values())) {
				consumer.close();
			}
			for (final JMSMessageProducerAdapter producer : new ArrayList<JMSMessageProducerAdapter>(producers.values())) {
				producer.close();
			}
			final SessionImpl session = this.session;
			this.session = null;
			if (session != null) {
				session.close();
			}
		}
	}

	private void checkState() throws JMSException {
		if (closed.get()) {
			throw new javax.jms.IllegalStateException("Session is closed.");
		}
	}

	/**
	 * The two failures differ: a closed adapter gives IllegalStateException, while an open but
	 * disconnected one gives a plain JMSException.
	 */
	private SessionImpl current() throws JMSException {
		checkState();
		final SessionImpl session = this.session;
		if (session == null) {
			throw new JMSException("The connection is not connected.");
		}
		return session;
	}

	public MessageConsumer createConsumer(final Destination destination) throws JMSException {
		return createConsumer(destination, null, false);
	}

	public MessageConsumer createConsumer(final Destination destination, final String messageSelector)
			throws JMSException {
		return createConsumer(destination, messageSelector, false);
	}

	public MessageConsumer createConsumer(final Destination destination, final String messageSelector,
			final boolean noLocal) throws JMSException {
		checkState();
		BaseObject.checkDestination(destination);
		final JMSMessageConsumerAdapter consumer = new JMSMessageConsumerAdapter(this, destination,
				messageSelector, noLocal);
		// Registration and init share the adapter lock, so initSession or clearSession cannot run
		// in between.
		synchronized (this) {
			consumers.put(consumer.getId(), consumer);
			try {
				consumer.initConsumer();
			} catch (final Exception exp) {
				// Removed on failure so a later reconnect does not rebuild a consumer the caller
				// never received.
				consumers.remove(consumer.getId());
				throw JMSExceptionConverter.convert(exp);
			}
		}
		return consumer;
	}

	public MessageProducer createProducer(final Destination destination) throws JMSException {
		checkState();
		// Unlike createConsumer, the destination is not checked here.
		final JMSMessageProducerAdapter producer = new JMSMessageProducerAdapter(this, destination);
		synchronized (this) {
			producers.put(producer.getId(), producer);
			try {
				producer.initProducer();
			} catch (final Exception exp) {
				producers.remove(producer.getId());
				throw JMSExceptionConverter.convert(exp);
			}
		}
		return producer;
	}

	public TopicSubscriber createDurableSubscriber(final Topic topic, final String name) throws JMSException {
		// Durable subscribers, browsers and temporary destinations come straight from the current
		// SessionImpl. They are not tracked here and are not rebuilt after a reconnect.
		return current().createDurableSubscriber(topic, name);
	}

	public TopicSubscriber createDurableSubscriber(final Topic topic, final String name,
			final String messageSelector, final boolean noLocal) throws JMSException {
		return current().createDurableSubscriber(topic, name, messageSelector, noLocal);
	}

	public QueueBrowser createBrowser(final Queue queue) throws JMSException {
		return current().createBrowser(queue);
	}

	public QueueBrowser createBrowser(final Queue queue, final String messageSelector) throws JMSException {
		return current().createBrowser(queue, messageSelector);
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return current().createTemporaryQueue();
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return current().createTemporaryTopic();
	}

	public void unsubscribe(final String name) throws JMSException {
		current().unsubscribe(name);
	}

	public Queue createQueue(final String queueName) throws JMSException {
		checkState();
		// Queues, topics and messages are local objects, so they can be made while disconnected.
		return new QueueImpl(queueName);
	}

	public Topic createTopic(final String topicName) throws JMSException {
		checkState();
		return new TopicImpl(topicName);
	}

	public BytesMessage createBytesMessage() throws JMSException {
		checkState();
		return new BytesMessageImpl();
	}

	public MapMessage createMapMessage() throws JMSException {
		checkState();
		return new MapMessageImpl();
	}

	public Message createMessage() throws JMSException {
		checkState();
		return new MessageImpl();
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		checkState();
		return new ObjectMessageImpl();
	}

	public ObjectMessage createObjectMessage(final Serializable object) throws JMSException {
		final ObjectMessage message = createObjectMessage();
		message.setObject(object);
		return message;
	}

	public StreamMessage createStreamMessage() throws JMSException {
		checkState();
		return new StreamMessageImpl();
	}

	public TextMessage createTextMessage() throws JMSException {
		checkState();
		return new TextMessageImpl();
	}

	public TextMessage createTextMessage(final String text) throws JMSException {
		final TextMessage message = createTextMessage();
		message.setText(text);
		return message;
	}

	public boolean getTransacted() throws JMSException {
		// Unlike SessionImpl, these getters fail once the adapter is closed.
		checkState();
		return transacted;
	}

	public int getAcknowledgeMode() throws JMSException {
		checkState();
		return ackMode;
	}

	public void commit() throws JMSException {
		// Acts on the current SessionImpl only; after a reconnect that is a new server session.
		current().commit();
	}

	public void rollback() throws JMSException {
		current().rollback();
	}

	public void recover() throws JMSException {
		current().recover();
	}

	public MessageListener getMessageListener() throws JMSException {
		return current().getMessageListener();
	}

	public void setMessageListener(final MessageListener listener) throws JMSException {
		// The listener is set on the current SessionImpl only; initSession does not carry it over
		// to the next one.
		current().setMessageListener(listener);
	}

	public void run() {
		// The local copy keeps a concurrent clear from nulling the field between the check and the
		// call. While disconnected, run does nothing.
		final SessionImpl session = this.session;
		if (session != null) {
			session.run();
		}
	}

	public String toString() {
		return "JMSSessionAdapter[id=" + id + "] target=" + session;
	}
}
