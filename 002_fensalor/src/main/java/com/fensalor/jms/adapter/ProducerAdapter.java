/*
 * Wraps a JMS MessageProducer that is created lazily from the owning SessionAdapter's underlying
 * session, under that session's lock. Each setter applies its value to the live producer and also
 * records it in a field. When cleanup drops the real producer, the next call recreates it and
 * reapplies the recorded settings. close closes the real producer, removes this wrapper from the
 * session and invalidates it. After that, any further use throws IllegalStateException.
 */
package com.fensalor.jms.adapter;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

public class ProducerAdapter implements MessageProducer {

	private SessionAdapter session;
	private Destination destination;
	private MessageProducer producer;
	/**
	 * The defaults mean "not set": the booleans are reapplied only when true, and -1 leaves the
	 * provider's default delivery mode, priority or time-to-live in place.
	 */
	private boolean disableMessageId = false;
	private boolean disableTimestamp = false;
	private int deliveryMode = -1;
	private int priority = -1;
	private long timeToLive = -1; // milliseconds

	public ProducerAdapter(SessionAdapter session, Destination destination) {
		this.session = session;
		this.destination = destination;
	}

	// --------------------------------------------------------------------------
	// Implementation of method close from interface MessageProducer
	// --------------------------------------------------------------------------
	public void close() throws JMSException {
		// A local copy is used because invalidate clears the field inside the finally block. A
		// null session means the producer is already closed, so a second close does nothing.
		SessionAdapter session = this.session;
		if (session != null)
			try {
				if (producer != null)
					producer.close();
			} finally {
				// Runs even when producer.close throws, so the session never keeps a reference to
				// a closed wrapper.
				session.removeProducer(this);
				invalidate();
			}
	}

	/**
	 * Drops only the real producer and keeps the session, destination and recorded settings, so
	 * the wrapper can rebuild it. Close errors are swallowed.
	 */
	void cleanup() {
		if (producer != null) {
			try {
				producer.close();
			} catch (JMSException e) {
				// Ignore the exception
			} finally {
				producer = null;
			}
		}
	}

	/**
	 * Once the session reference is gone, getJmsProducer rejects every later call.
	 */
	void invalidate() {
		this.session = null;
		this.destination = null;
		this.producer = null;
	}

	MessageProducer getJmsProducer() throws JMSException {
		SessionAdapter session = this.session;
		if (session == null)
			throw new javax.jms.IllegalStateException("Message producer closed");
		// The session lock keeps concurrent callers from each creating a producer on the same
		// session.
		session.lock();
		try {
			// For example, after setPriority(7) and then cleanup, the next send creates a fresh
			// producer and calls setPriority(7) on it before returning it.
			if (producer == null) {
				producer = session.getJmsSession().createProducer(destination);
				if (disableMessageId)
					producer.setDisableMessageID(disableMessageId);
				if (disableTimestamp)
					producer.setDisableMessageTimestamp(disableTimestamp);
				if (deliveryMode != -1)
					producer.setDeliveryMode(deliveryMode);
				if (priority != -1)
					producer.setPriority(priority);
				if (timeToLive != -1)
					producer.setTimeToLive(timeToLive);
			}
			return producer;
		} finally {
			session.unlock();
		}
	}

	// --------------------------------------------------------------------------
	// Methods for message producer
	// --------------------------------------------------------------------------
	public void setDisableMessageID(boolean value) throws JMSException {
		// The live producer is updated first, so if it rejects the value, the recorded setting
		// stays unchanged. Any setter creates the producer if none exists yet.
		getJmsProducer().setDisableMessageID(value);
		disableMessageId = value;
	}

	/**
	 * Getters read the live producer, not the recorded fields, so they report provider defaults
	 * for values that were never set.
	 */
	public boolean getDisableMessageID() throws JMSException {
		return getJmsProducer().getDisableMessageID();
	}

	public void setDisableMessageTimestamp(boolean value) throws JMSException {
		getJmsProducer().setDisableMessageTimestamp(value);
		disableTimestamp = value;
	}

	public boolean getDisableMessageTimestamp() throws JMSException {
		return getJmsProducer().getDisableMessageTimestamp();
	}

	public void setDeliveryMode(int mode) throws JMSException {
		getJmsProducer().setDeliveryMode(mode);
		deliveryMode = mode;
	}

	public int getDeliveryMode() throws JMSException {
		return getJmsProducer().getDeliveryMode();
	}

	public void setPriority(int priority) throws JMSException {
		getJmsProducer().setPriority(priority);
		this.priority = priority;
	}

	public int getPriority() throws JMSException {
		return getJmsProducer().getPriority();
	}

	public void setTimeToLive(long timeToLive) throws JMSException {
		getJmsProducer().setTimeToLive(timeToLive);
		this.timeToLive = timeToLive;
	}

	public long getTimeToLive() throws JMSException {
		return getJmsProducer().getTimeToLive();
	}

	/**
	 * Returns the destination reported by the JMS producer, not the field passed to the
	 * constructor.
	 */
	public Destination getDestination() throws JMSException {
		return getJmsProducer().getDestination();
	}

	public void send(Message message) throws JMSException {
		getJmsProducer().send(message);
	}

	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		getJmsProducer().send(message, deliveryMode, priority, timeToLive);
	}

	public void send(Destination destination, Message message) throws JMSException {
		getJmsProducer().send(destination, message);
	}

	public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		getJmsProducer().send(destination, message, deliveryMode, priority, timeToLive);
	}

	public String toString() {
		String className = getClass().getSimpleName();
		// A deliveryMode of -1 here means none was set. After close, the destination shows as
		// null.
		return "[" + className + ",destination:" + destination + ",deliveryMode:" + deliveryMode + "]";
	}
}
