/*
 * Wraps a JMS MessageConsumer that is created lazily on the session's underlying JMS session. It
 * keeps the destination, selector, durable subscription name and noLocal flag, so the real
 * consumer can be built on first use and built again after cleanup discards it. When noLocal is
 * true, every receive variant and any installed listener filter out messages whose connection id
 * belongs to a session of the same ConnectionAdapter. close closes the real consumer, unregisters
 * from the session and clears the fields, after which checkState-guarded methods fail.
 */
package com.fensalor.jms.adapter;

import com.fensalor.jms.message.MessageImpl;
import com.fensalor.util.Uuid;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Jms consumer adapter
 */
public class ConsumerAdapter implements MessageConsumer {

    private SessionAdapter          session;

    private Destination             destination;

    private String                  messageSelector;

    private String                  subscriptionName;

    private final boolean           noLocal;

    private MessageConsumer         consumer;

    public ConsumerAdapter(SessionAdapter session, Destination dest,
        String messageSelector, String subscriptionName, boolean noLocal) {
        this.session = session;
        destination = dest;
        this.messageSelector = messageSelector;
        this.subscriptionName = subscriptionName;
        this.noLocal = noLocal;
    }

    public void close() throws JMSException {
        if (session != null) {
            try {
                if (consumer != null) {
                    consumer.close();
                }
            } finally {
                session.removeConsumer(this);
                invalidate();
            }
        }
    }

    /**
     * Closes and forgets the underlying consumer but keeps the settings, so the next
     * getJmsConsumer call builds a new one. Close errors are swallowed.
     */
    void cleanup() {
        if (consumer != null) {
            try {
                consumer.close();
            } catch (JMSException ex) {
                // ignore
            } finally {
                consumer = null;
            }
        }
    }

    void invalidate() {
        session = null;
        destination = null;
        messageSelector = null;
        subscriptionName = null;
        consumer = null;
    }

    void checkState() throws JMSException {
        if (session == null) {
            throw new javax.jms.IllegalStateException("Message consumer closed");
        }
    }

    /**
     * Reads the session field once into a local, so the null check and the lock calls use the same
     * reference even if close clears the field meanwhile.
     */
    MessageConsumer getJmsConsumer() throws JMSException {
        SessionAdapter session = this.session;
        if (session == null) {
            throw new javax.jms.IllegalStateException("Message consumer closed");
        }
        // Creation runs under the session lock, so two threads cannot each create a consumer.
        session.lock();
        try {
            if (consumer == null) {
                Session jmsSession = session.getJmsSession();
                // A subscription name selects a durable subscriber, which requires the destination
                // to be a Topic because of the cast.
                if (subscriptionName != null) {
                    consumer = jmsSession.createDurableSubscriber((Topic)destination,
                        subscriptionName, messageSelector, noLocal);
                } else {
                    consumer = jmsSession.createConsumer(destination,
                        messageSelector, noLocal);
                }
            }
            return consumer;
        } finally {
            session.unlock();
        }
    }

    public Destination getDestination() throws JMSException {
        checkState();
        return destination;
    }

    public boolean getNoLocal() throws JMSException {
        checkState();
        return noLocal;
    }

    public String getMessageSelector() throws JMSException {
        checkState();
        return messageSelector;
    }

    public MessageListener getMessageListener() throws JMSException {
        // The noLocal wrapper installed by setMessageListener is unwrapped, so callers get back
        // the listener they set.
        MessageListener l = getJmsConsumer().getMessageListener();
        if (l instanceof NoLocalMessageListener) {
        	l = ((NoLocalMessageListener)l).getTarget();
        }
        return l;
    }

    public void setMessageListener(MessageListener listener)
        throws JMSException {
        // A null listener is passed through unwrapped, which clears the listener.
        if (noLocal && listener != null) {
            listener = new NoLocalMessageListener(listener);
        }
        getJmsConsumer().setMessageListener(listener);
    }

    public Message receive() throws JMSException {
        Message msg;
		// Local messages are taken from the underlying consumer and discarded, and the loop waits
		// again. A null result ends the loop and is returned.
		do {
			msg = getJmsConsumer().receive();
		} while (noLocal && msg != null && isLocalMessage(msg));
		return msg;
	}

    public Message receive(long timeout) throws JMSException {
        // Zero or negative timeout means block without limit, as JMS receive(0) does.
        if (timeout <= 0) {
            return receive();
        }
        long start = System.currentTimeMillis();
        for (;;) {
            // Each retry waits only the time left. For example, with timeout 1000 and a local
            // message discarded after 300 ms, the next receive waits 700.
            long remaining = timeout - (System.currentTimeMillis() - start);
            if (remaining <= 0) {
                return null;
            }
            Message msg = getJmsConsumer().receive(remaining);
            if (msg == null) {
                return null;
            }
            if (!noLocal || !isLocalMessage(msg)) {
                return msg;
            }
        }
    }

    public Message receiveNoWait() throws JMSException {
        Message msg = getJmsConsumer().receiveNoWait();
        if (msg == null) {
            return null;
        }
        // No retry here: if the one available message is local, it is discarded and null is
        // returned even if more messages are queued.
        return !noLocal || !isLocalMessage(msg) ? msg : null;
    }

    /** 
     * Message listener wrapper that avoids forwarding local messages to the 
     * wrapped listener. 
     */
    class NoLocalMessageListener implements MessageListener {

        private final MessageListener target;

        NoLocalMessageListener(MessageListener target) {
            this.target = target;
        }

        MessageListener getTarget() {
            return target;
        }

        public void onMessage(Message msg) {
            if (!isLocalMessage(msg)) {
                target.onMessage(msg);
            }
        }
    }

    /** 
     * Tests whether given JMS message is a local message (e.g. was produced by 
     * a connection on this client host). 
     */
    boolean isLocalMessage(Message msg) {
    	// Casts to MessageImpl to read the sender's connection id from its control data. An id
    	// that parses to null counts as not local.
    	Uuid uuid = Uuid.fromString(((MessageImpl)msg).getControl().getConnectionId());
        if (uuid == null) {
            return false;
        }
        return session.getConnectionAdapter().isLocalConnectionId(uuid);
    }

    public String toString() {
        String simpleNameString = this.getClass().getSimpleName();
        return "[" + simpleNameString + 
            ",destination:" + destination +
            ",messageSelector:" + messageSelector + 
            ",subscriptionName:" + subscriptionName + "]";
    }

}
