/*
 * Wraps a physical message producer that can be dropped and rebuilt while the adapter stays open.
 * Delivery mode, priority, time to live and the disable flags are held here and applied to each
 * new producer in initProducer(), which the session adapter calls once it has a physical session.
 * Each send waits, up to the configured send timeout, on the shared lock and condition until a
 * producer exists or the adapter closes, then sends through it with a destination given on every
 * call.
 */
package com.fensalor.jms.client.failover;

import com.fensalor.jms.client.MessageProducerImpl;
import com.fensalor.jms.client.SessionImpl;
import com.fensalor.jms.ex.AMQJMSIllegalStateException;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * JMSMessageProducerAdapter adapters the impsl of MessageProducerImpl.
 *
 */
public class JMSMessageProducerAdapter extends BaseObject implements MessageProducer {
	/** DeliveryMode. */
	private int deliveryMode;

	/** DisableMessageID. */
	private boolean disableMsgId = false;

	/** DisableMessageTimestamp. */
	private boolean disableMsgTimestamp = false;

	/** priority. */
	private int priority;

	/** timeToLive. */
	private long timeToLive;

	/** The physical MessageProducer of non-null. */
	private volatile MessageProducerImpl producer;

	/** nanos Timeout. */
	private final long nanosTimeout;

	/** Logger. */
	private static final Logger log = Logger.getLogger(JMSMessageProducerAdapter.class.getName());

	JMSMessageProducerAdapter(JMSSessionAdapter sessionAdapter, Destination dest) {
		super(sessionAdapter, dest);

		JMSConnectionFactoryAdapter cfAdapter = sessionAdapter.getJMSConnectionFactoryAdapter();
		// Init Properties
		// Init sendTimeout
		int timeout = cfAdapter.getSendTimeout();
		// A negative send timeout means Integer.MAX_VALUE ms, about 24.8 days, which still fits in
		// a long once converted to nanoseconds.
		if (timeout < 0) {
			timeout = Integer.MAX_VALUE;
		}
		// For example, a send timeout of 3000 ms becomes 3,000,000,000 ns; a timeout of 0 stays 0,
		// so send() never waits.
		this.nanosTimeout = TimeUnit.MILLISECONDS.toNanos(timeout);

		// Init DeliveryMode
		this.deliveryMode = cfAdapter.getDefaultDeliveryMode();

		// Init Priority
		this.priority = cfAdapter.getDefaultPriority();

		// Init TimeToLive
		this.timeToLive = cfAdapter.getDefaultTimeToLive();
	}

	/*********************************************************************
	 * Other methods of JMSMessageProducerAdapter
	 ********************************************************************/
	/**
	 * Init the physical MessageProducer.
	 * 
	 * @throws Exception
	 */
	void initProducer() throws Exception {
		SessionImpl sess = sessionAdapter.getSession();
		if (null != sess) {
			// Created with no destination of its own, so the adapter's destination or the caller's
			// is passed on each send.
			MessageProducerImpl p = (MessageProducerImpl) sess.createProducer(null);
			p.setDeliveryMode(deliveryMode);
			p.setDisableMessageID(disableMsgId);
			p.setDisableMessageTimestamp(disableMsgTimestamp);
			p.setPriority(priority);
			p.setTimeToLive(timeToLive);
			// Assigned before single(), so a send() wait loop that checks again after this finds
			// it set.
			producer = p;

			// Invoke the single().
			this.single();
			log.info("Init MessageProducerImpl:" + id);
		}
	}

	/**
	 * Clear the physical MessageProducer(non-null).
	 */
	void clearProducer() {
		MessageProducerImpl tmp = producer;
		// The field is cleared before closing, so a send() starting meanwhile waits for a new
		// producer instead of using the closing one.
		producer = null;
		if (null != tmp) {
			try {
				tmp.close();
			} catch (JMSException e) {
				log.log(Level.SEVERE, "Error occured when close MessageProducerImpl.", e);
			}
			log.info("Clear MessageProducerImpl:" + id);
		}
	}

	/*********************************************************************
	 * Methods of MessageProducer
	 ********************************************************************/
	@Override
	public void close() throws JMSException {
		// compareAndSet makes a second close() do nothing; single() afterwards lets a waiting
		// send() see closed.
		if (closed.compareAndSet(false, true)) {
			// Remove the related JMSMessageProducerAdapter ref.
			sessionAdapter.removeJMSMessageProducerAdapterRef(id);

			MessageProducerImpl p = producer;
			if (null != p) {
				p.close();
			}

			this.single();
		}
	}

	@Override
	public void send(Message message) throws JMSException {
		send(destination, message, deliveryMode, priority, timeToLive);
	}

	/**
	 * Sends to the given destination; only allowed when the producer has no
	 * destination of its own.
	 */
	@Override
	public void send(Destination destination, Message message) throws JMSException {
		if (this.destination != null)
			throw new JMSException("Destination aleady assign.");

		send(destination, message, deliveryMode, priority, timeToLive);
	}

	@Override
	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		send(destination, message, deliveryMode, priority, timeToLive);
	}

	/**
	 * The complete method. Waits up to the send timeout for the physical
	 * MessageProducer to be ready, then sends through it.
	 */
	@Override
	public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		// Reached with null when a producer created without a destination uses send(Message) or
		// send(Message, int, int, long).
		if (destination == null) {
			throw new NullPointerException("Null Destination.");
		}

		// Each call gets the full timeout afresh, not what earlier calls left over.
		long nano = nanosTimeout;

		// Await the JMSMessageProducer ready.
		MessageProducerImpl p = null;
		lock.lock();
		try {
			// The loop ends on close, on a producer appearing, or when the time runs out; an
			// interrupt also ends the wait, and the code goes on as after a timeout.
			while ((!closed.get()) && ((p = producer) == null) && (nano > 0)) {
				nano = cond.awaitNanos(nano);
			}
		} catch (InterruptedException e) {
		} finally {
			lock.unlock();
		}

		// Check again
		if (closed.get()) {
			throw new AMQJMSIllegalStateException("The MessageProducer has closed.");
		}
		// Read again, since the loop may have ended by timeout or close with p left null.
		p = producer;
		if (null != p) {
			// send the message.
			p.send(destination, message, deliveryMode, priority, timeToLive);
		} else {
			// Timeout
			throw new JMSException("The Send Operation is timeout ms=" + TimeUnit.NANOSECONDS.toMillis(nanosTimeout));
		}
	}

	@Override
	public int getDeliveryMode() throws JMSException {
		return this.deliveryMode;
	}

	@Override
	public Destination getDestination() throws JMSException {
		return destination;
	}

	@Override
	public boolean getDisableMessageID() throws JMSException {
		return this.disableMsgId;
	}

	@Override
	public boolean getDisableMessageTimestamp() throws JMSException {
		return this.disableMsgTimestamp;
	}

	@Override
	public int getPriority() throws JMSException {
		return this.priority;
	}

	@Override
	public long getTimeToLive() throws JMSException {
		return this.timeToLive;
	}

	@Override
	public void setDeliveryMode(int deliveryMode) throws JMSException {
		MessageProducerImpl.checkDeliveryMode(deliveryMode);
		// Setters change only these fields; mode, priority and time to live reach the physical
		// producer through each send() call.
		this.deliveryMode = deliveryMode;
	}

	@Override
	public void setDisableMessageID(boolean value) throws JMSException {
		// The disable flags are not pushed to the current producer; they take effect when
		// initProducer() builds the next one.
		this.disableMsgId = value;
	}

	@Override
	public void setDisableMessageTimestamp(boolean value) throws JMSException {
		this.disableMsgTimestamp = value;
	}

	@Override
	public void setPriority(int priority) throws JMSException {
		MessageProducerImpl.checkPriority(priority);
		this.priority = priority;
	}

	@Override
	public void setTimeToLive(long timeToLive) throws JMSException {
		MessageProducerImpl.checkTimeToLive(timeToLive);
		// Validated first, so an invalid value leaves the stored time to live unchanged.
		this.timeToLive = timeToLive;
	}
}
