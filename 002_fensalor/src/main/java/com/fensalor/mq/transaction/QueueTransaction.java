package com.fensalor.mq.transaction;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.ListenerHandle;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.MessageQueueListener;
import com.fensalor.mq.selector.MessageSelector;

import java.util.List;

import javax.transaction.xa.Xid;

/**
 * The queue transaction object.
 */
public class QueueTransaction implements MQTransaction {
    private MessageQueue queue;
    private TransactionId txid;

    /**
     * The queue issues the transaction id at construction; a null xid is passed through to the
     * queue as it is.
     */
    public QueueTransaction(MessageQueue queue, Xid xid) throws MessageQueueException {
        this.queue = queue;
        this.txid = queue.createTransaction(xid);
    }

    /**
     * Returns the message queue for this transaction. 
     * Throws MessageQueueException if transaction is completed.
     */
    public MessageQueue getMessageQueue() throws MessageQueueException {
        checkState();
        return queue;
    }

    /**
     * Returns the transaction identifier.
     * Throws MessageQueueException if transaction is completed.
     */
    public TransactionId getTransactionId() throws MessageQueueException {
        checkState();
        return txid;
    }

    /**
     * Write a message in the queue.
     * Throws MessageQueueException if transaction is completed.
     */
    public void putMessage(WireMessage msg) throws MessageQueueException {
        checkState();
        queue.putMessage(txid, msg);
    }

    /**
     * Consumes a message from the queue.
     */
    public WireMessage getMessageNoWait(MessageSelector selector, int mixPriority) throws MessageQueueException {
        return queue.getMessageNoWait(txid, selector, mixPriority);
    }
    
    /**
     *  Consumes a message from the queue.
     */
    public WireMessage getMessageNoWait(MessageSelector selector, int mixPriority, List<MessageHandle> localBlocked) throws MessageQueueException {
        return queue.getMessageNoWait(txid, selector, mixPriority, localBlocked);
    }

    /**
     * Register a message listener object for the queue.
     */
    public ListenerHandle listenMessage(MessageQueueListener listener,
        MessageSelector selector, long id, long policy) throws MessageQueueException {
        return queue.listenMessage(listener, txid, selector, id, policy);
    }

    /**
     * Recovers the transaction on the queue.
     * Throws MessageQueueException if transaction is completed.
     */
    public void recover() throws MessageQueueException {
        checkState();
        queue.recover(txid);
    }

    /**
     * Prepares the transaction on the queue.
     * Throws MessageQueueException if transaction is completed.
     */
    public int prepare() throws MessageQueueException {
        checkState();
        return queue.prepare(txid);
    }

    /**
     * Commit all work done through the queue session during the current transaction.
     * Throws MessageQueueException if transaction is completed.
     */
    public void commit(boolean firstPhase) throws MessageQueueException {
        // The id is cleared even when commit throws, so a failed commit cannot be retried or
        // rolled back through this object.
        checkState();
        try {
            queue.commit(txid, firstPhase);
        } finally {
            txid = null;
        }
    }

    /**
     * Rollback all work done through the queue session during the current transaction.
     * Does nothing if transaction is completed.
     */
    public void rollback() throws MessageQueueException {
        // The id is cleared even when rollback throws, so a second call does nothing.
        if (txid != null) {
            try {
                queue.rollback(txid);
            } finally {
                txid = null;
            }
        }
    }

    private void checkState() throws MessageQueueException {
        if (txid == null)
            throw new MessageQueueException("Transaction completed");
    }

	public void notifyClosConsumer(int id) {
       queue.notifyCloseConsumer(id);
	}

}
