/*
 * Wraps a MessageConsumer so it outlives reconnects. initConsumer builds a real consumer on the
 * session adapter's current session and wakes any waiting receivers, and clearConsumer drops that
 * consumer when the connection is lost. receive blocks on the shared condition until a consumer is
 * back, the timeout runs out or the wrapper is closed.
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

public class JMSMessageConsumerAdapter extends BaseObject implements MessageConsumer {
	private final String messageSelector;
	private final boolean noLocal;
	/**
	 * Kept here as well as on the real consumer so initConsumer can put it on each replacement.
	 */
	private volatile MessageListener messageListener;
	/**
	 * Null between clearConsumer and the next initConsumer; receive waits while it is null.
	 */
	private BaseMessageConsumerImpl consumer;
	private final static Logger log = Logger
			.getLogger(JMSMessageConsumerAdapter.class.getName());

	JMSMessageConsumerAdapter(final JMSSessionAdapter sessionAdapter,
			final Destination destination, final String messageSelector,
			final boolean noLocal) {
		super(sessionAdapter, destination);
		this.messageSelector = messageSelector;
		this.noLocal = noLocal;
	}

	void initConsumer() throws Exception {
		final SessionImpl session = this.sessionAdapter.getSession();
		// With no live session the method does nothing and consumer stays null.
		if (session != null) {
			final BaseMessageConsumerImpl consumer = (BaseMessageConsumerImpl) session
					.createConsumer(destination, messageSelector, noLocal);
			consumer.setMessageListener(this.messageListener);
			this.consumer = consumer;
			single();
			log.info("Init MessageConsumerImpl:" + id);
		}
	}

	void clearConsumer() {
		final BaseMessageConsumerImpl consumer = this.consumer;
		// Nulled before closing so receivers stop using it and wait for the next one; a failed
		// close is only logged.
		this.consumer = null;
		if (consumer != null) {
			try {
				consumer.close();
			} catch (final JMSException exp) {
				log.log(Level.SEVERE,
						"Error occured when close MessageConsumerImpl.", exp);
			}

			log.info("Clear MessageConsumerImpl:" + id);
		}
	}

	public void close() throws JMSException {
		if (this.closed.compareAndSet(false, true)) {
			this.sessionAdapter.removeJMSMessageConsumerAdapterRef(id);

			final BaseMessageConsumerImpl consumer = this.consumer;
			if (consumer != null) {
				consumer.close();
			}

			// Wakes threads in receive so they see closed and throw instead of waiting out their
			// timeout.
			single();
		}
	}

	public Message receive() throws JMSException {
		return receive(-1);
	}

	/**
	 * Blocks until a consumer exists after reconnect, then spends the remaining time on it. A
	 * zero or negative timeout waits with no limit. If no consumer is available when the wait ends, null
	 * is returned.
	 */
	public Message receive(final long timeout) throws JMSException {
		checkDestination(destination);

		long timeLeft;
		// Example: a timeout of 1500 becomes 1,500,000,000 ns; if 600 ms pass before a consumer
		// appears, 900 ms remain and consumer.receive(900) is called.
		if (timeout <= 0) {
			timeLeft = Long.MAX_VALUE;
		} else {
			timeLeft = TimeUnit.MILLISECONDS.toNanos(timeout);
		}

		BaseMessageConsumerImpl consumer = null;
		lock.lock();
		try {
			// 等待重连后的MessageConsumerImpl就绪。
			while (!closed.get() && (consumer = this.consumer) == null
					&& timeLeft > 0) {
				timeLeft = cond.awaitNanos(timeLeft);
			}
		} catch (final InterruptedException exp) {
			// 线程结束。
		} finally {
			lock.unlock();
		}

		// Reached after a signal, a timeout or an interrupt; a close during the wait turns into an
		// exception here.
		if (closed.get()) {
			throw new AMQJMSIllegalStateException(
					"The MessageConsumer has closed.");
		}

		Message message = null;
		// Read again after the lock is released, since a reconnect or clear may have changed it
		// meanwhile.
		consumer = this.consumer;
		if (consumer != null) {
			// Less than one millisecond left happens when the wait used up the timeout, so no
			// further blocking.
			final long millisLeft = TimeUnit.NANOSECONDS.toMillis(timeLeft);
			if (millisLeft <= 0) {
				message = consumer.receiveNoWait();
			} else {
				message = consumer.receive(millisLeft);
			}
		}

		return message;
	}

	public Message receiveNoWait() throws JMSException {
		checkDestination(destination);
		if (closed.get()) {
			throw new AMQJMSIllegalStateException(
					"The MessageConsumer has closed.");
		}

		final BaseMessageConsumerImpl consumer = this.consumer;
		return consumer == null ? null : consumer.receiveNoWait();
	}

	public void setMessageListener(final MessageListener messageListener) throws JMSException {
		// Replacing one non-null listener with another is refused; passing null clears it, after
		// which a new one may be set.
		if (this.messageListener != null && messageListener != null) {
			throw new javax.jms.IllegalStateException(
					"An MessageListener is working.");
		}

		this.messageListener = messageListener;
		final BaseMessageConsumerImpl consumer = this.consumer;
		if (consumer != null) {
			consumer.setMessageListener(messageListener);
		}
	}

	public MessageListener getMessageListener() throws JMSException {
		return this.messageListener;
	}

	public String getMessageSelector() throws JMSException {
		return this.messageSelector;
	}
}
