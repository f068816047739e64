/*
 * Wraps a physical message consumer that can be dropped and rebuilt while the adapter itself stays
 * open. The session adapter calls initConsumer() once it has a physical session and
 * clearConsumer() when that session is lost. The selector, noLocal flag and listener are kept here
 * so each new consumer gets them. receive() waits on the shared lock and condition until a
 * consumer exists, the adapter closes or the timeout runs out, then hands the remaining time to
 * the physical consumer.
 */
package com.fensalor.jms.client.failover;

import com.fensalor.jms.client.BaseMessageConsumerImpl;
import com.fensalor.jms.client.SessionImpl;
import com.fensalor.jms.ex.AMQJMSIllegalStateException;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * JMSMessageConsumerAdapter adapters the impls of BaseMessageConsumer.
 *
 */
public class JMSMessageConsumerAdapter extends BaseObject implements MessageConsumer {
	/** The MessageSelector for this consumr to set. */
	private final String messageSelector;

	/** Is noLocal. */
	private final boolean noLocal;

	/** The MessageListener. */
	private volatile MessageListener messageListener;

	/** The physical MessageConsumer of non-null. */
	private BaseMessageConsumerImpl consumer;

	/** Logger. */
	private static final Logger log = Logger.getLogger(JMSMessageConsumerAdapter.class.getName());

	JMSMessageConsumerAdapter(JMSSessionAdapter sessionAdapter, Destination dest, String messageSelector,
			boolean noLocal) {
		super(sessionAdapter, dest);
		this.messageSelector = messageSelector;
		this.noLocal = noLocal;
	}

	/*********************************************************************
	 * Other methods of JMSMessageConsumerAdapter
	 ********************************************************************/
	/**
	 * Init the physical MessageConsumer.
	 * 
	 * @throws Exception
	 */
	void initConsumer() throws Exception {
		SessionImpl sess = sessionAdapter.getSession();
		// getSession() can return null while there is no physical session; then nothing is
		// created, and receive() callers keep waiting.
		if (null != sess) {
			BaseMessageConsumerImpl c = (BaseMessageConsumerImpl) sess.createConsumer(destination, messageSelector,
					noLocal);
			// Set the listener.
			c.setMessageListener(messageListener);
			// The consumer is assigned before single(), so a receive() wait loop that checks again
			// after this finds it set.
			consumer = c;

			// Invoke the single().
			this.single();
			log.info("Init MessageConsumerImpl:" + id);
		}
	}

	/**
	 * Clear the physical MessageConsumer(non-null).
	 */
	void clearConsumer() {
		BaseMessageConsumerImpl tmp = consumer;
		// The field is cleared before the old consumer is closed, so a receive() starting
		// meanwhile waits for a new consumer instead of using this one; a close failure is only
		// logged.
		consumer = null;
		if (null != tmp) {
			try {
				tmp.close();
			} catch (JMSException e) {
				log.log(Level.SEVERE, "Error occured when close MessageConsumerImpl.", e);
			}
			log.info("Clear MessageConsumerImpl:" + id);
		}
	}

	/*********************************************************************
	 * Methods of MessageConsumer
	 ********************************************************************/
	@Override
	public void close() throws JMSException {
		// compareAndSet makes a second close() do nothing.
		if (closed.compareAndSet(false, true)) {
			// Remove the related JMSMessageConsumerAdapter ref.
			sessionAdapter.removeJMSMessageConsumerAdapterRef(id);

			BaseMessageConsumerImpl c = consumer;
			if (null != c) {
				c.close();
			}

			// Runs after closed is set, so a receive() still waiting can see closed and throw.
			this.single();
		}
	}

	@Override
	public Message receive() throws JMSException {
		return receive(-1L);
	}

	@Override
	public Message receive(long timeout) throws JMSException {
		checkDestination(destination);

		long nano;
		// A zero or negative timeout, as from receive(), waits without limit for a consumer.
		if (timeout <= 0) {
			nano = Long.MAX_VALUE;
		} else {
			// For example, a 500 ms timeout becomes 500,000,000 ns; awaitNanos lowers it by the
			// time spent waiting.
			nano = TimeUnit.MILLISECONDS.toNanos(timeout);
		}

		// Await the JMSMessageConsumer ready.
		BaseMessageConsumerImpl c = null;
		lock.lock();
		try {
			// The loop ends on close, on a consumer appearing, or on the remaining time reaching
			// zero; an interrupt ends the wait early, and the code goes on as after a timeout.
			while ((!closed.get()) && ((c = consumer) == null) && (nano > 0)) {
				nano = cond.awaitNanos(nano);
			}
		} catch (InterruptedException e) {
		} finally {
			lock.unlock();
		}

		// Check again
		if (closed.get()) {
			throw new AMQJMSIllegalStateException("The MessageConsumer has closed.");
		}
		// Read again, since the loop may have ended by timeout or close with c left null.
		c = consumer;
		if (null == c) {
			// Timeout
			return null;
		}

		// receive the message.
		if (TimeUnit.NANOSECONDS.toMillis(nano) <= 0) {
			return c.receiveNoWait();
		} else {
			return c.receive(TimeUnit.NANOSECONDS.toMillis(nano));
		}
	}

	@Override
	public Message receiveNoWait() throws JMSException {
		checkDestination(destination);
		if (closed.get()) {
			throw new AMQJMSIllegalStateException("The MessageConsumer has closed.");
		}
		BaseMessageConsumerImpl c = consumer;
		if (null == c) {
			return null;
		}
		return c.receiveNoWait();
	}

	@Override
	public void setMessageListener(MessageListener listener) throws JMSException {
		// A working listener can only be removed with null, not swapped for another; passing null
		// always succeeds.
		if (messageListener != null && listener != null) {
			throw new javax.jms.IllegalStateException("An MessageListener is working.");
		}
		this.messageListener = listener;
		BaseMessageConsumerImpl c = consumer;
		if (null != c) {
			c.setMessageListener(listener);
		}
	}

	@Override
	public MessageListener getMessageListener() throws JMSException {
		return messageListener;
	}

	@Override
	public String getMessageSelector() throws JMSException {
		return messageSelector;
	}
}
