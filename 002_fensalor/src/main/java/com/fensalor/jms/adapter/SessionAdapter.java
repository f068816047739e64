/*
 * Wraps a provider JMS session so that a connection manager can detach it from its managed
 * connection and reattach it later. Each operation takes the reentrant lock and then calls
 * checkState, which reattaches a detached session through the connection manager before work is
 * passed to the underlying session. The session also tracks the producers and consumers it
 * created, so it can clean them up when detached, close them on close, and invalidate them when
 * discarded. Its status moves from ACTIVE to INACTIVE (detached) and back, and ends at CLOSED,
 * after which every checked call throws.
 */
package com.fensalor.jms.adapter;

import com.fensalor.connector.cxmgr.LazyAssociatableConnectionManager;
import com.fensalor.jms.client.SessionImpl;
import com.fensalor.util.Utils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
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
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.transaction.xa.Xid;

public class SessionAdapter implements Session {
	private ConnectionAdapter conn;
	// The managedconnection associate with the session
	private JmsManagedConnection mc;
	private final JmsManagedConnectionFactory mcf;
	/**
	 * Used only by checkState, which casts it to LazyAssociatableConnectionManager to reattach a
	 * detached session.
	 */
	private ConnectionManager cm;
	/**
	 * Holds the transacted flag and acknowledge mode that getTransacted and getAcknowledgeMode
	 * report, and it is passed back to the manager when the session is reattached.
	 */
	private JmsRequestInfo cri;

	static final int ACTIVE = 0;
	static final int INACTIVE = 1;
	static final int CLOSED = 2;

	private int status = ACTIVE;
	/**
	 * Recorded even while detached, so associateConnection can start or stop whichever JMS
	 * connection the session is attached to next.
	 */
	private boolean started; // STOPPED==false

	/**
	 * The lock must be reentrant: close calls invalidate, and checkState may reattach through
	 * associateConnection, while the same thread already holds it.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	public SessionAdapter(JmsManagedConnection mc,
			JmsManagedConnectionFactory mcf, JmsRequestInfo cri) {
		this.mc = mc;
		this.mcf = mcf;
		this.cri = cri;
	}

	void setConnectionManager(ConnectionManager cm) {
		this.cm = cm;
	}

	void setConnectionAdapter(ConnectionAdapter conn) {
		this.conn = conn;
	}

	ConnectionAdapter getConnectionAdapter() {
		return conn;
	}

	void lock() {
		lock.lock();
	}

	void unlock() {
		lock.unlock();
	}

	/**
	 * Moves the session onto another managed connection, or detaches it when given null. Passing
	 * the connection it already holds does nothing. The old connection is unhooked first: its
	 * producers and consumers are cleaned up but kept in their lists, and the session becomes
	 * INACTIVE. If starting or stopping the new JMS connection fails, the ResourceException leaves
	 * the session INACTIVE with no managed connection.
	 */
	void associateConnection(
            JmsManagedConnection mc)
			throws ResourceException {
		lock();
		try {
			// check the session last status
			if (status == CLOSED)
				throw new javax.resource.spi.IllegalStateException(
						"Connection closed");

			if (this.mc == mc)
				return;

			if (this.mc != null) {
				cleanupProducers();
				cleanupConsumers();

				this.mc.removeSessionAdapter(this);
				this.mc = null;
				status = INACTIVE;
			}

			if (mc != null) {
				try {
					// carry the started/stopped state over to the new connection
					Connection con = mc.getJmsConnection();
	                if (started){
	                	con.start();
	                }else{
		                con.stop();
	                }
				} catch (JMSException jmse) {
					throw new ResourceException(jmse);
				}

				this.mc = mc;
				this.mc.addSessionAdapter(this);
				status = ACTIVE;
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Discards the session for good without notifying the managed connection. Children are
	 * invalidated and their lists dropped, and the references are cleared, so any later checked
	 * call meets the CLOSED status.
	 */
	void invalidate() {
		lock();
		try {
			invalidateProducers();
			invalidateConsumers();
			status = CLOSED;

			mc = null;
			cm = null;
			cri = null;
			conn = null;
		} finally {
			unlock();
		}
	}

	/**
	 * Returns the attached managed connection and reattaches a detached session first. The assert
	 * expects the manager's associateConnection call to have left status ACTIVE with mc set, for
	 * example by calling back into associateConnection.
	 */
	JmsManagedConnection checkState() throws JMSException {
		if (status == CLOSED){
			throw new javax.jms.IllegalStateException("Session closed");
		}
		if (status == INACTIVE) {
			try {
				((LazyAssociatableConnectionManager) cm)
						.associateConnection(this, mcf, cri);
			} catch (ResourceException re) {
				throw checkResourceException(re);
			}
		}

		assert status == ACTIVE && mc != null;
		return mc;
	}

	JmsManagedConnection getManagedConnection() {
		return mc;
	}

	Connection getJmsConnection() throws JMSException {
		try {
			return checkState().getJmsConnection();
		} catch (ResourceException re) {
			throw checkResourceException(re);
		}
	}

	Session getJmsSession() throws JMSException {
		try {
			return checkState().getJmsSession();
		} catch (ResourceException re) {
			throw checkResourceException(re);
		}
	}

	/**
	 * Gives back the JMSException carried as the cause when there is one. Otherwise it builds a
	 * new JMSException with the same message and chains the ResourceException as its cause.
	 */
	JMSException checkResourceException(ResourceException re) {
		Throwable e = re.getCause();
		if (e instanceof JMSException) {
			return (JMSException) e;
		} else {
			JMSException exception = new JMSException(re.getMessage());
			exception.initCause(re);
			return exception;
		}
	}

	/*-------------------------------- Session --------------------------------*/

	@Override
	public void close() throws JMSException {
		lock();
		try {
			// Closing twice, or closing after invalidate, does nothing. A detached handle has no
			// managed connection to notify, so it is only invalidated.
			if (status == CLOSED)
				return;
			// Detached: there is no managed connection to remove this session from or to tell
			// about the close.
			if (mc == null) {
				invalidate();
				return;
			}

			// Children are closed while the session is still attached, so their close calls can
			// still reach the underlying objects.
			closeProducers();
			closeConsumers();

			try {
				mc.removeSessionAdapter(this);
				mc.connectionClosed(this);
			} finally {
				// Runs even if connectionClosed throws, so the session always ends CLOSED and its
				// references are always cleared.
				invalidate();
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Records the started state before touching any connection, so a detached session picks it up
	 * when reattached. An attached session starts its JMS connection at once.
	 */
	void start() throws JMSException {
		lock();
		try {
			started = true;
			if (mc != null) {
				try {
					javax.jms.Connection con = mc.getJmsConnection();
					con.start();
				} catch (ResourceException re) {
					throw checkResourceException(re);
				}
			}
		} finally {
			unlock();
		}
	}

	void stop() throws JMSException {
		lock();
		try {
			started = false;
			if (mc != null) {
				try {
					javax.jms.Connection con = mc.getJmsConnection();
					con.stop();
				} catch (ResourceException re) {
					throw checkResourceException(re);
				}
			}
		} finally {
			unlock();
		}
	}

	@Override
	public BytesMessage createBytesMessage() throws JMSException {
		lock();
		try {
			return getJmsSession().createBytesMessage();
		} finally {
			unlock();
		}
	}

	@Override
	public MapMessage createMapMessage() throws JMSException {
		lock();
		try {
			return getJmsSession().createMapMessage();
		} finally {
			unlock();
		}
	}

	@Override
	public Message createMessage() throws JMSException {
		lock();
		try {
			return getJmsSession().createMessage();
		} finally {
			unlock();
		}
	}

	@Override
	public ObjectMessage createObjectMessage() throws JMSException {
		lock();
		try {
			return getJmsSession().createObjectMessage();
		} finally {
			unlock();
		}
	}

	@Override
	public ObjectMessage createObjectMessage(Serializable object)
			throws JMSException {
		lock();
		try {
			return getJmsSession().createObjectMessage(object);
		} finally {
			unlock();
		}
	}

	@Override
	public StreamMessage createStreamMessage() throws JMSException {
		lock();
		try {
			return getJmsSession().createStreamMessage();
		} finally {
			unlock();
		}
	}

	@Override
	public TextMessage createTextMessage() throws JMSException {
		lock();
		try {
			return getJmsSession().createTextMessage();
		} finally {
			unlock();
		}
	}

	@Override
	public TextMessage createTextMessage(String text) throws JMSException {
		lock();
		try {
			return getJmsSession().createTextMessage(text);
		} finally {
			unlock();
		}
	}

	/**
	 * Reads the request info directly and takes neither the lock nor reattachment. It returns true
	 * when the transacted flag is set, or when the acknowledge mode equals
	 * Session.SESSION_TRANSACTED even though the flag is false.
	 */
	public boolean getTransacted() throws JMSException {
		if (status == CLOSED)
			throw new javax.jms.IllegalStateException("Session closed");

		return cri.getTransacted() || cri.getAcknowledgeMode() == Session.SESSION_TRANSACTED;
	}

	public int getAcknowledgeMode() throws JMSException {
		if (status == CLOSED)
			throw new javax.jms.IllegalStateException("Session closed");

		return cri.getAcknowledgeMode();
	}

	@Override
	public void commit() throws JMSException {
		lock();
		try {
			getJmsSession().commit();
		} finally {
			unlock();
		}
	}

	/**
	 * Requires the underlying session to be a SessionImpl; any other kind fails the cast with
	 * ClassCastException.
	 */
	public void commit(Xid xid, boolean onePhase) throws JMSException {
		lock();
		try {
			((SessionImpl) getJmsSession()).commit(xid, onePhase);
		} finally {
			unlock();
		}
	}

	public void rollback(Xid xid) throws JMSException {
		lock();
		try {
			((SessionImpl) getJmsSession()).rollback(xid);
		} finally {
			unlock();
		}
	}

	@Override
	public void rollback() throws JMSException {
		lock();
		try {
			getJmsSession().rollback();
		} finally {
			unlock();
		}
	}

	@Override
	public void recover() throws JMSException {
		lock();
		try {
			getJmsSession().recover();
		} finally {
			unlock();
		}
	}

	// The methods below are not supported for application use.

	public MessageListener getMessageListener() throws JMSException {
		// Throws UnsupportedOperationException, which is unchecked, so callers catching
		// JMSException will not catch it. The same holds for setMessageListener and run.
		throw new UnsupportedOperationException("getMessageListener");
	}

	public void setMessageListener(MessageListener messageListener)
			throws JMSException {
		throw new UnsupportedOperationException("setMessageListener");
	}

	public void run() {
		throw new UnsupportedOperationException("run");
	}

	@Override
	public MessageProducer createProducer(Destination destination)
			throws JMSException {
		lock();
		try {
			checkState();
			ProducerAdapter producer = new ProducerAdapter(this, destination);
			// Creating the provider producer now means any failure propagates before addProducer
			// runs, so a producer that failed to start is never tracked.
			producer.getJmsProducer();// would be set up here in advance
			addProducer(producer);
			return producer;
		} finally {
			unlock();
		}
	}

	public MessageConsumer createConsumer(Destination destination)
			throws JMSException {
		// A null selector and noLocal false lead to a plain consumer with no durable name.
		return createConsumer(destination, null, false);
	}

	@Override
	public MessageConsumer createConsumer(Destination destination,
			String messageSelector) throws JMSException {
		return createConsumer(destination, messageSelector, false);
	}

	@Override
	public MessageConsumer createConsumer(Destination destination,
			String messageSelector, boolean noLocal) throws JMSException {
		lock();
		try {
			checkState();
			if (destination == null)
				throw new InvalidDestinationException("null destination");

			ConsumerAdapter consumer = new ConsumerAdapter(this, destination,
					messageSelector, null, noLocal);
			consumer.getJmsConsumer();
			addConsumer(consumer);
			return consumer;
		} finally {
			unlock();
		}
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
			throws JMSException {
		return createDurableSubscriber(topic, name, null, false);
	}

	@Override
	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
			String messageSelector, boolean noLocal) throws JMSException {
		lock();
		try {
			checkState();
			if (topic == null)
				throw new InvalidDestinationException("null topic");
			// Rejects both null and "" with an unchecked IllegalArgumentException rather than a
			// JMSException.
			if (name == null || name.length() == 0)
				throw new IllegalArgumentException("null durable name");

			TopicSubscriberAdapter sub = new TopicSubscriberAdapter(this,
					topic, messageSelector, name, noLocal);
			sub.getJmsConsumer();
			addConsumer(sub);
			return sub;
		} finally {
			unlock();
		}
	}

	@Override
	public void unsubscribe(String name) throws JMSException {
		lock();
		try {
			getJmsSession().unsubscribe(name);
		} finally {
			unlock();
		}
	}

	@Override
	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		lock();
		try {
			return getJmsSession().createBrowser(queue);
		} finally {
			unlock();
		}
	}

	@Override
	public QueueBrowser createBrowser(Queue queue, String messageSelector)
			throws JMSException {
		lock();
		try {
			return getJmsSession().createBrowser(queue, messageSelector);
		} finally {
			unlock();
		}
	}

	@Override
	public Queue createQueue(String queueName) throws JMSException {
		lock();
		try {
			return getJmsSession().createQueue(queueName);
		} finally {
			unlock();
		}
	}

	@Override
	public Topic createTopic(String topicName) throws JMSException {
		lock();
		try {
			return getJmsSession().createTopic(topicName);
		} finally {
			unlock();
		}
	}

	@Override
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		lock();
		try {
			return getJmsSession().createTemporaryQueue();
		} finally {
			unlock();
		}
	}

	@Override
	public TemporaryTopic createTemporaryTopic() throws JMSException {
		lock();
		try {
			return getJmsSession().createTemporaryTopic();
		} finally {
			unlock();
		}
	}

	/*------------------------ MessageProducer --------------------------------*/
	private List<ProducerAdapter> producers;

	void addProducer(ProducerAdapter producer) {
		if (producers == null)
			producers = Utils.newList();

		producers.add(producer);
	}

	void removeProducer(ProducerAdapter producer) {
		if (producers != null)
			producers.remove(producer);
	}

	/**
	 * Leaves the list in place, so the same adapters stay tracked after the session moves to
	 * another managed connection.
	 */
	private void cleanupProducers() {
		if (producers != null) {
			for (ProducerAdapter producer : producers) {
				producer.cleanup();
			}
		}
	}

	private void closeProducers() {
		if (producers != null) {
			// Always closes entry 0, so the loop ends only when each close takes its producer out
			// of this list. Exceptions are swallowed so one failing producer does not stop the
			// rest from closing.
			while (!producers.isEmpty()) {
				try {
					producers.get(0).close();
				} catch (Exception ee) {

				}
			}

			producers = null;
		}
	}

	private void invalidateProducers() {
		if (producers != null) {
			for (ProducerAdapter producer : producers) {
				producer.invalidate();
			}

			producers = null;
		}
	}

	/*-------------------------- MessageConsumer ------------------------------*/

	private List<ConsumerAdapter> consumers;

	void addConsumer(ConsumerAdapter consumer) {
		if (consumers == null)
			consumers = Utils.newList();

		consumers.add(consumer);
	}

	void removeConsumer(ConsumerAdapter consumer) {
		if (consumers != null)
			consumers.remove(consumer);
	}

	/**
	 * Same as cleanupProducers: the consumers stay registered across reattachment.
	 */
	private void cleanupConsumers() {
		if (consumers != null) {
			for (ConsumerAdapter consumer : consumers) {
				consumer.cleanup();
			}
		}
	}

	private void closeConsumers() {
		if (consumers != null) {
			// As with producers, each close must remove its consumer from the list for the loop to
			// end, and failures are ignored.
			while (!consumers.isEmpty()) {
				try {
					consumers.get(0).close();
				} catch (Exception ee) {

				}
			}

			consumers = null;
		}
	}
	
	private void invalidateConsumers() {
		if (consumers != null) {
			for (ConsumerAdapter consumer : consumers) {
				consumer.invalidate();
			}

			consumers = null;
		}
	}	

	/**
	 * Uses the current managed connection's session field directly, without locking or checkState.
	 * It therefore needs an attached connection whose session is a SessionImpl.
	 */
	public void associateXid(Xid xid) throws JMSException {
		SessionImpl stmp = (SessionImpl) mc.jmss;
		stmp.associateXid(xid);
	}

	@Override
	public String toString() {
		String clsName = getClass().getSimpleName();
		return "[" + clsName + ",started:" + started + "]";
	}

}
