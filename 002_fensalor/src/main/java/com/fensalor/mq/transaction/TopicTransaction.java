package com.fensalor.mq.transaction;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.ListenerHandle;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.MessageQueueListener;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.topic.TopicBroker;

import java.util.List;

import javax.transaction.xa.Xid;

/**
 * The topic transaction object.
 */
public class TopicTransaction implements MQTransaction {
    private TopicBroker broker;
    private TransactionId txid;
    /**
     * The closed flag marks completion here, while QueueTransaction clears its id instead. The id
     * stays readable inside the class after closing.
     */
    private boolean closed = false;

    public TopicTransaction(TopicBroker broker, Xid xid) throws MessageQueueException {
        this.broker = broker;
        this.txid = broker.createTransaction(xid);
    }

    /**
     * Wraps an id that already exists instead of asking the broker for a new one.
     */
    TopicTransaction(TopicBroker broker, TransactionId txid) throws MessageQueueException {
        this.broker = broker;
        this.txid = txid;
    }

    /**
     * Returns the topic broker for this transaction. 
     */
    public TopicBroker getTopicBroker() throws MessageQueueException {
        checkState();
        return broker;
    }

    /**
     * Returns the transaction identifier.
     */
    public TransactionId getTransactionId() throws MessageQueueException {
        checkState();
        return txid;
    }

    /**
     * Write a message in the topic.
     * Throws MessageQueueException if transaction is closed.
     */
    public void putMessage(WireMessage msg) throws MessageQueueException {
        checkState();
        broker.putMessage(txid, msg);
    }

    /**
     * Consumes a message from the topic. Unsupported for topic transactions.
     */
    public WireMessage getMessageNoWait(MessageSelector selector, int maxPriority) throws MessageQueueException {
        throw new UnsupportedOperationException("this method is unsupported.");
    }

    /**
     * Consumes a message from the topic. Unsupported for topic transactions.
     */
    public WireMessage getMessageNoWait(MessageSelector selector, int maxPriotity, List<MessageHandle> localBlocked)
        throws MessageQueueException {
        // Forwards to the method above, so it always throws UnsupportedOperationException.
        return getMessageNoWait(selector,maxPriotity);
    }

    /**
     * Register a message listener object for the topic. Unsupported for 
     * topic transactions.
     */
    public ListenerHandle listenMessage(MessageQueueListener listener,
        MessageSelector selector, long id, long policy) throws MessageQueueException {
        throw new UnsupportedOperationException("this method is unsupported.");
    }

    /**
     * Does nothing for topic transactions.
     */
    public void recover() throws MessageQueueException {
    }

    /**
     * Prepares the transaction on the topic.
     * Throws MessageQueueException if transaction is closed.
     */
    public int prepare() throws MessageQueueException {
        checkState();
        return broker.prepare(txid);
    }

    /**
     * Commit all work done through the topic session during the current transaction.
     * Throws MessageQueueException if transaction is closed.
     */
    public void commit(boolean firstPhase) throws MessageQueueException {
        checkState();
        // The transaction is marked closed before the broker commit, so a failed commit cannot be
        // rolled back through this object.
        closed = true;
        broker.commit(txid, firstPhase);
    }

    /**
     * Rollback all work done through the topic session during the current transaction.
     * Does nothing if transaction is closed.
     */
    public void rollback() throws MessageQueueException {
        if (!closed) {
            // The transaction is closed before the broker call, so a failing rollback is never
            // repeated.
            closed = true;
            broker.rollback(txid);
        }
    }

    private void checkState() throws MessageQueueException {
        if (closed) throw new MessageQueueException("Transaction closed");
    }

	public void notifyClosConsumer(int id) {
	}

}
