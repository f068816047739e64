package com.fensalor.jms.client.policy;

import com.fensalor.jms.client.SessionImpl;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.message.Acknowledgable;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.util.ThreadPool;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * The <code>AckPolicy</code> contains the acknowledge settings.
 */
public class AckPolicy {
	/** The defalt pre acknowledge setting of <code>false</code>. */
	public static final boolean DEF_ACK_PRE = false;
	/** The default async acknowledge setting of <code>false</code>. */
	public static final boolean DEF_ACK_ASYNC = false;
	/** The defalt batching acknowledge window of <code>0</code>. */
	public static final int DEF_ACK_BATCHING = 0;

	// True if using pre-acknowledgement mode
	private final boolean preAck;
	// True if using async acknowledgement mode
	private final boolean asyncAck;
	// The number of BATCHING_ACK events that need to happen acknowledged as one.
	private final int batchingAck;
	// The current acknowledge mode
	private final int ackMode;
	// The number of batch ack event.
	private volatile int ackCount;
	// Turns on or off the batching setting which governs how many message acknowledgements to
	// batch up before definitely acknowledging. True if batching is on.
	private final boolean batchingAckOn;

	// Thread pool
	private final ThreadPool threadPool;

	/**
	 * Sets all parameters in the constructor.
	 * 
	 * @param preAck
	 * 			A flag that controls wether or the JMS consumer treats client acknowledge
	 * 			as a pre acknowledge.
	 * @param asyncAck
	 * 			A flag that controls wether or not the JMS consumer executes acknowledge
	 * 			operations asynchronously through its thread pool.
	 * @param batchingAck
	 * 			The number of BATCHING_ACK events that need to happen acknowledged as one.
	 * @param ackMode
	 * 			The acknowledgement mode.
	 * @param threadPool
	 * 			The <code>ThreadPool</code> used to execute the asynchronous acknowledge tasks.
	 */
	public AckPolicy(boolean preAck, boolean asyncAck, int batchingAck,
			int ackMode, ThreadPool threadPool) {
		this.preAck = preAck;
		this.asyncAck = asyncAck;
		// Negative batch sizes are clamped to 0, which turns batching off, so later code only ever
		// sees a window of 0 or more.
		this.batchingAck = batchingAck < 0 ? 0 : batchingAck;
		this.ackMode = ackMode;
		// The countdown starts at the full window, so with a window of 3 the third call is the
		// first to acknowledge.
		this.ackCount = this.batchingAck;
		// Batching is on only for a positive window; 0, the default, acknowledges every message at
		// once.
		this.batchingAckOn = (this.batchingAck > 0);
		this.threadPool = threadPool;
	}

	/**
	 * Returns the acknowledgement mode the JMS consumer uses, such as <i>jms.AUTO_ACKNOWLEDGE</i>,
	 * <i>jms.CLIENT_ACKNOWLEDGE</i> or <i>jms.DUPS_OK_ACKNOWLEDGE</i>.
	 * 
	 * @return The acknowledgement mode.
	 */
	public int getAckMode() {
		return this.ackMode;
	}

	/**
	 * Returns a flag that controls wether or the JMS consumer treats client acknowledge
	 * as a pre acknowledge.
	 * 
	 * @return A flag that controls wether or the JMS consumer treats client acknowledge
	 * 		as a pre acknowledge.
	 */
	public boolean isPreAck() {
		return this.preAck;
	}

	/**
	 * Returns a flag that controls wether or not the JMS consumer executes acknowledge operations
	 * asynchronously.
	 * 
	 * @return A flag that controls wether or not the JMS consumer executes acknowledge operations
	 * 		asynchronously.
	 */
	public boolean isAsyncAck() {
		return this.asyncAck;
	}

	/**
	 * Returns the number of events that need to happen acknowledged as one.
	 * 
	 * @return the number of events that need to happen acknowledged as one.
	 */
	public int getBatchingAck() {
		return this.batchingAck;
	}

	/**
	 * Turns on or off the batching setting which governs how many message acknowledgements to batch
	 * up before definitely acknowledging.
	 * 
	 * @return the batchingAckOn
	 */
	public boolean isBatchingAckOn() {
		return this.batchingAckOn;
	}

	/**
	 * Acknowledge the client message.
	 * 
	 * @param handle
	 * 			The <code>MessageHandle</code> of the received message.
	 * @param message
	 * 			The received message.
	 * @param session
	 * 			The <code>Session</code> for creating acknowledge task.
	 * @throws JMSException 
	 */
	public void clientAck(final MessageHandle handle, WireMessage message, final SessionImpl session)
			throws JMSException {
		try {
			// only acknowledge if in auto or dups-ok ack mode
			if (!session.getTransacted()) {
				// Pre-acknowledge skips the client-side ack here, because that path acknowledges
				// through serverAck instead. Client acknowledge mode is also left out, since the
				// application acknowledges those messages itself.
				if (!preAck && (this.ackMode == Session.AUTO_ACKNOWLEDGE
						|| this.ackMode == Session.DUPS_OK_ACKNOWLEDGE)) {
					if (batchingAckOn) {
						// The counter is volatile, but the decrement and reset are not atomic, so
						// concurrent callers may lose counts. With a window of 3 the counter goes
						// 3→2→1→0, the third message is acknowledged, and the counter resets to 3.
						if (--this.ackCount <= 0) {
							clientAck(session, handle);
							this.ackCount = batchingAck;
						}
					} else {
						clientAck(session, handle);
					}
				}
			}
		} catch (MessageQueueException ex) {
			// Queue failures are rethrown as JMSException so callers only deal with the JMS
			// exception type.
			throw JMSExceptionConverter.convert(ex);
		}
	}

	/**
	 * Set the <code>Acknowledgable</code> for the message. In client acknowledge mode the
	 * session acknowledges the message, otherwise the default <code>Acknowledgable</code> only
	 * checks the session wether is a closed status.
	 * 
	 * @param message
	 * 			The client message.
	 * @param session
	 * 			The MQ session.
	 * @throws JMSException 
	 */
	public void clientSetAckable(WireMessage message, SessionImpl session) throws JMSException {
		// Only a non-transacted, non-pre-ack client acknowledge session receives the session
		// itself as the Acknowledgable. Every other mode gets a stub that does nothing except
		// reject acknowledgement on a closed session.
		if (this.ackMode == Session.CLIENT_ACKNOWLEDGE && !session.getTransacted() && !preAck) {
			message.getMessageHandle().setAcknowledgable(session);
		} else {
			message.getMessageHandle().setAcknowledgable(new Acknowledgable() {
				@Override
				public void acknowledge(MessageHandle handle) throws MessageQueueException {
					// Check for close
					if (session.isClosed()) {
						// The IllegalStateException is passed through the converter so it can
						// leave acknowledge, which only declares MessageQueueException.
						throw JMSExceptionConverter.convert(new javax.jms.IllegalStateException("Session closed"));
					}
				}
			});
		}
	}

	/**
	 * Asynchronous or synchronous acknowledge the client message.
	 * 
	 * @param session
	 * 			The <code>Session</code> used to create the asynchronous acknowledge task.
	 * @param handle
	 * 			The <code>MessageHandle</code> of the received message.
	 * @throws MessageQueueException
	 * 			if a <code>MessageQueueException</code> occur.
	 */
	private void clientAck(final SessionImpl session, final MessageHandle handle) throws MessageQueueException {
		// If this acknowledgement should be asynchronously executed then submit it to the thread
		// pool. Otherwise just perform the acknowledgement now.
		if (asyncAck) {
			// Create the acknowledge task and submit to the thread pool.
			threadPool.run(new Runnable() {
				// A failure on a pool thread cannot reach the caller, so it is reported through
				// the session's exception listener instead.
				public void run() {
					try {
						session.acknowledge(handle);
					} catch (MessageQueueException ex) {
						session.onException(JMSExceptionConverter.convert(ex));
					}
				}
			});
		} else {
			// Acknowledge the specified message
			session.acknowledge(handle);
		}
	}

	/**
	 * Acknowledge the server message with its <code>MessageAcknowledgeRunnable</code>.
	 * 
	 * @param runnable
	 * 			<code>MessageAcknowledgeRunnable</code>, used to perform the server acknowledge
	 * 			task. 
	 */
	public void serverAck(Runnable runnable) {
		// Server acknowledgement applies only in pre-acknowledge mode; otherwise the runnable is
		// dropped and never run.
		if (!preAck) {
			return;
		}
		
		if (batchingAckOn) {
			// This shares the same countdown as clientAck, and the two paths run in opposite
			// preAck modes. With a window of 3, only every third runnable is executed.
			if (--this.ackCount <= 0) {
				serverAsyncAck(runnable);
				this.ackCount = batchingAck;
			}
		} else {
			serverAsyncAck(runnable);
		}
	}
	
	/**
	 * Asynchronous or synchronous acknowledge the server message with its <code>MessageAcknowledgeRunnable</code>.
	 * 
	 * @param runnable
	 * 			<code>MessageAcknowledgeRunnable</code>, used to perform the server acknowledge
	 * 			task.
	 */
	private void serverAsyncAck(Runnable runnable) {
		if (asyncAck) {
			// Submit the acknowledge task to the thread pool.
			threadPool.run(runnable);
		} else {
			// Without async mode the acknowledgement runs on the calling thread and blocks it
			// until it finishes.
			runnable.run();
		}
	}
}
