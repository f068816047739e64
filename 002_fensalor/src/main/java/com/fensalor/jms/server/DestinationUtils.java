/*
 * Static helpers that put a WireMessage into a queue or a topic broker, either inside a
 * transaction or in a one-off transaction that is committed at once, and that build consumers and
 * browsers. Each overload that takes a session resolves an MQTransaction through getMQTransaction
 * with a queue or topic transaction factory. It then delegates to the matching MQTransaction
 * overload, which falls back to sendMessageNoTransacted when the transaction is null. sendRemote
 * sets the destination router and name on the message before taking the same queue path.
 */
package com.fensalor.jms.server;

import com.fensalor.jms.server.destination.JMSDestination;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.topic.DurableSubscription;
import com.fensalor.mq.topic.TopicBroker;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.MQTransactionFactory;
import com.fensalor.mq.transaction.QueueTransactionFactory;
import com.fensalor.mq.transaction.TopicTransactionFactory;
import com.fensalor.mq.transaction.TransactionRolledBackException;
import com.fensalor.util.Uuid;

import java.util.List;

import javax.jms.JMSException;
import javax.transaction.xa.Xid;

public class DestinationUtils {
	/**
	 * With a transaction, the message is only put into tx, and commit or rollback is left to
	 * whoever owns tx. With null, it goes through sendMessageNoTransacted on a new
	 * QueueTransactionFactory for this queue.
	 */
	public static void sendQueueMessage(MessageQueue queue, Xid xid, WireMessage msg, MQTransaction tx)
	throws MessageQueueException {
		if (tx == null) {
			sendMessageNoTransacted(new QueueTransactionFactory(queue), xid, msg);
		} else {
			tx.putMessage(msg);
		}
	}
	
    public static void sendQueueMessage(MessageQueue queue, Xid xid, WireMessage msg, JMSSession session) 
    throws MessageQueueException {
        /* Without a session the message is sent outside of any transaction. */
        MQTransaction tx = session == null ? null : getMQTransaction(session, xid, new QueueTransactionFactory(queue));
        sendQueueMessage(queue, xid, msg, tx);
    }
    
    /* Puts the message in its own transaction and commits it; rolls back on failure. */
    public static void sendMessageNoTransacted(MQTransactionFactory factory, Xid xid, WireMessage msg) 
    throws MessageQueueException {
        // queueTx stays null if createTransaction throws, so the catch block rolls back only a
        // transaction that was actually created.
        MQTransaction queueTx = null;
        try {
            queueTx = factory.createTransaction(null);
            queueTx.putMessage(msg);
            // A failure in putMessage or in commit lands in the catch below, and the transaction
            // is rolled back.
            queueTx.commit(true);
        } catch (MessageQueueException ex) {
            if (queueTx != null) {
                try {
                    queueTx.rollback();
                } catch (MessageQueueException e) {
                    // If the rollback itself fails, this exception wraps the rollback error and is
                    // thrown instead of ex, so the original send failure is not propagated.
                    throw new TransactionRolledBackException("Rollback failed.", e);
                }
            }
            // After a successful rollback, or when no transaction was created, the original
            // failure is rethrown unchanged.
            throw ex;
        }
    }
    
    public static void sendRemote(MessageQueue queue, Xid xid, String cfName, String qcfName,
			String remoteName, WireMessage msg, MQTransaction tx) throws MessageQueueException {
        // Address the message to the remote router and destination before queueing it.
        msg.setDestRouter(qcfName);
        msg.setDestination(remoteName);
        // The message goes into the given local queue exactly as sendQueueMessage would place it,
        // only with the routing fields already set.
        sendQueueMessage(queue, xid, msg, tx);
    }

    public static void sendRemote(MessageQueue queue, Xid xid, String cfName, String qcfName,
			String remoteName, WireMessage msg, JMSSession session) throws MessageQueueException {
        // A null session means no transaction.
        MQTransaction tx = session == null ? null : getMQTransaction(session, xid, new QueueTransactionFactory(queue));
        sendRemote(queue, xid, cfName, qcfName, remoteName, msg, tx);
    }
    
    /**
     * Unlike the queue path, the sender's client id is written into the message first, on both the
     * transacted and the standalone path.
     */
    public static void sendTopicMessage(TopicBroker broker, Xid xid, WireMessage msg, 
    		Uuid jmsClientId, MQTransaction tx) throws MessageQueueException {
        // jmsClientId must not be null, since toString is called on it before anything else.
        msg.setConnectionId(jmsClientId.toString());

        if (tx == null) {
            sendMessageNoTransacted(new TopicTransactionFactory(broker), xid, msg);
        } else {
            tx.putMessage(msg);
        }
    }

    public static void sendTopicMessage(TopicBroker broker, Xid xid, WireMessage msg, 
    		Uuid jmsClientId, JMSSession session) throws MessageQueueException {
        MQTransaction tx = session == null ? null : getMQTransaction(session, xid, new TopicTransactionFactory(broker));
        
        sendTopicMessage(broker, xid, msg, jmsClientId, tx);
    }

    
    public static JMSConsumer createJMSQueueConsumer (
    		JMSSession session, int newId, MessageQueue queue, MessageSelector ms, JMSDestination dest) {
    	return new JMSQueueConsumer(session, newId, queue, ms, dest);
    }
    
    public static JMSConsumer createJMSTopicConsumer (
    		JMSSession session, int newId, String groupName, List<TopicBroker> brokers, 
    		MessageSelector ms, boolean noLocal, JMSDestination dest) throws JMSException {
    	return new JMSTopicConsumer(session, newId, groupName, brokers, ms, noLocal, dest);
    }
    
    public static JMSConsumer createJMSDurableTopicConsumer (JMSSession session, int newId,
    		DurableSubscription subscription, boolean noLocal, JMSDestination dest) {
    	return new JMSDurableConsumer(session, newId, subscription, noLocal, dest);
    }
    
    // get the mq transaction for the given xid and transaction type.
    // we support null factory -> no tx use case.
    public static final MQTransaction getMQTransaction(JMSSession session, Xid xid, MQTransactionFactory factory) 
    throws MessageQueueException {
        // A null factory yields a null transaction, which the send methods treat as the
        // standalone, commit-at-once path.
        MQTransaction tx = null;
        try {
            if (factory == null) {
                // no transaction support.
                tx = null;
            } else {
                // Passing the factory lets the same session call serve queue and topic
                // transactions alike.
                tx = session.getTransaction(xid, factory);
            }
		} catch (Exception e) {
			// Any exception, checked or runtime, is wrapped in a MessageQueueException, so callers
			// handle a single exception type.
			throw new MessageQueueException(e);
		}
        return tx;
    }
    
    /**
     * The browser reads the local queue without a transaction, walking the queue's handle iterator
     * on each fetchMessage call.
     */
    public static JMSBrowser createBrowser(LocalQueue queue, MessageSelector ms) {
    	return new JMSBrowser(queue, ms);
    }
    
}
