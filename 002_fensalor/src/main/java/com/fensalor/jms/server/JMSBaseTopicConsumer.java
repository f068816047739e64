/*
 * Base class for topic consumers that read through a transaction obtained from the session,
 * passing the consumer itself as the transaction factory. Each instance gets a fresh random group
 * name when it is constructed. Non-blocking reads filter by the selector and, when noLocal is set,
 * acknowledge and drop messages that isLocalMessage flags. They retry until a non-local message is
 * found or the read comes back empty. Listening registers through the same transaction.
 */
package com.fensalor.jms.server;

import com.fensalor.jms.server.destination.JMSDestination;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.ListenerHandle;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.MessageQueueListener;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.MQTransactionFactory;
import com.fensalor.util.Uuid;

import javax.jms.JMSException;
import javax.transaction.xa.Xid;

abstract class JMSBaseTopicConsumer extends JMSConsumer implements MQTransactionFactory {
    protected String groupName;
    protected final MessageSelector selector;
    protected JMSBaseTopicConsumer(JMSSession sess, int id, JMSDestination dest, boolean noLocal, 
    		MessageSelector ms) {
    	super(sess, id, dest, noLocal);
        this.selector = ms;
        // A new Uuid per consumer gives each instance its own group name unless a subclass
        // reassigns this non-final field.
        this.groupName = Uuid.create().toString();
    }

    @Override
    protected WireMessage getMessageNoWait(Xid xid) throws JMSException {
        WireMessage msg = null;
        // The transaction is resolved before the try, so a JMSException from the session
        // propagates directly instead of through the converter.
        MQTransaction tx = getTransaction(xid);        
        try {
        	while (msg == null) {
        		// An empty read returns null at once; the loop repeats only after a local message
        		// has been discarded.
        		if ((msg = tx.getMessageNoWait(selector, consumerId)) == null)
        			return msg;
        		// Local messages are acknowledged and skipped when noLocal is set.
        		if (noLocal && isLocalMessage(msg)) {
        			// The skipped local message is acknowledged before being dropped, and the loop
        			// reads again.
        			msg.acknowledge();
        			msg = null;
        		} else {
        			return msg;
        		}
        	}
        } catch (MessageQueueException ex) {
        	throw JMSExceptionConverter.convert(ex);
        }
		return msg;
    }

    @Override
    protected ListenerHandle listenMessage(MessageQueueListener listener, Xid xid, long afterId, long expiration)
    throws JMSException {
        MQTransaction tx = null;
        try {
            tx = getTransaction(xid);
            // Listeners get no noLocal filtering here; only the selector, afterId and expiration
            // are passed on.
            return tx.listenMessage(listener, selector, afterId, expiration);
        } catch (MessageQueueException ex) {
        	throw JMSExceptionConverter.convert(ex);
        }
    }

    @Override
	public String getGroupName() {
		return this.groupName;
	}

	protected MQTransaction getTransaction(Xid xid) throws JMSException {
        // Passing this as the factory lets the session build a transaction of this consumer's kind
        // for xid.
        return session.getTransaction(xid, this);
    }
}
