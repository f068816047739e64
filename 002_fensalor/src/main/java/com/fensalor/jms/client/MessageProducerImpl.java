/*
 * Sends JMS messages over the session's requestor to either a destination fixed at construction or
 * one passed per call. Delivery mode, priority and time-to-live start from the connection factory
 * defaults. Each send wraps a foreign message in the matching provider class, stamps its header
 * fields, builds a SendMessage carrying the session id, Xid and checksum algorithm, and hands it
 * to the requestor. While the batching semaphore has permits, a send expects no reply; otherwise
 * it waits for a reply, and a non-null reply refills the window. Every accessor and send first
 * checks that neither this producer nor its session is closed.
 */
package com.fensalor.jms.client;

import com.fensalor.jms.client.transport.MessageEncodingFactory;
import com.fensalor.jms.destination.DestinationImpl;
import com.fensalor.jms.message.BytesMessageImpl;
import com.fensalor.jms.message.MapMessageImpl;
import com.fensalor.jms.message.MessageImpl;
import com.fensalor.jms.message.ObjectMessageImpl;
import com.fensalor.jms.message.StreamMessageImpl;
import com.fensalor.jms.message.TextMessageImpl;
import com.fensalor.jms.transport.SendMessage;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.message.WireMessageUtils;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.transport.Requestor;
import com.fensalor.util.Uuid;

import java.util.concurrent.Semaphore;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.transaction.xa.Xid;

public class MessageProducerImpl implements MessageProducer {

    private SessionImpl session;
    private Requestor   requestor;
    private DestinationImpl destination;

    /**
     * Set only by close(); checkState() reads it, so all accessors and sends fail after close.
     */
    private boolean closed = false;

    private boolean disableMessageID = false;
    private boolean disableTimestamp = false;
    private int deliveryMode = DeliveryMode.PERSISTENT;
    /**
     * Overwritten in the constructor by the factory's default priority.
     */
    private int priority = 4;
    private long timeToLive = 0;
    
    /**
     * Null when the destination is null or has no positive batching window, in which case every
     * send is synchronous.
     */
    private Semaphore semaphore;
    /**
     * Number of permits the semaphore starts with and gets back after each answered synchronous
     * send.
     */
    private int asyncSndWindow; // asynchronous send window size
        
    /**
     * A null destination makes an unidentified producer, which only the destination-taking send
     * overloads can use; a non-null destination that is not a DestinationImpl fails the cast with
     * ClassCastException.
     */
    MessageProducerImpl(SessionImpl session, Destination destination) throws JMSException { 
        this.session = session;
        requestor = session.getRequestor();
        this.destination = (DestinationImpl) destination;
        
        // set send message defaults from connection factory defaults
        ConnectionFactoryImpl cf = session.getConnection().getConnectionFactory();        
        // These go through the public setters, so the factory defaults are range-checked and a
        // closed session makes construction throw.
        setDeliveryMode(cf.getDefaultDeliveryMode());
        setPriority(cf.getDefaultPriority());
        setTimeToLive(cf.getDefaultTimeToLive());

        if (this.destination != null) { 
            // 0 is the fallback passed for the option, so no semaphore is created unless it holds
            // a positive value; for example 3 gives three asynchronous sends before a synchronous
            // one.
            asyncSndWindow = this.destination.getOptionIntValue("Policy.Send.Batching", 0);
            // create asynchronous send window semaphore for this destination if necessary
            if (asyncSndWindow > 0)
                semaphore = new Semaphore(asyncSndWindow);
        }
    }

    public void setDisableMessageID(boolean value) throws JMSException { 
        checkState();
        disableMessageID = value;
    }

    public boolean getDisableMessageID() throws JMSException { 
        checkState();
        return disableMessageID;
    }

    public void setDisableMessageTimestamp(boolean value) throws JMSException { 
        checkState();
        disableTimestamp = value;
    }

    public boolean getDisableMessageTimestamp() throws JMSException { 
        checkState();
        return disableTimestamp;
    }

    public void setDeliveryMode(int mode) throws JMSException { 
        checkState();
        checkDeliveryMode(mode);
        deliveryMode = mode;
    }

    /**
     * Static and throws the unchecked IllegalArgumentException rather than a JMSException, so
     * callers outside this class can reuse it.
     */
    public static void checkDeliveryMode(int mode) { 
        if (mode != DeliveryMode.NON_PERSISTENT && 
            mode != DeliveryMode.PERSISTENT)
            throw new IllegalArgumentException("Invalid delivery mode");
    }
    
    public static void checkPriority(int priority) { 
        // Accepts 0 through 9 inclusive; 10 or -1 is rejected.
        if (priority < 0 || priority > 9) 
            throw new IllegalArgumentException("Invalid priority");
    }

    public static void checkTimeToLive(long ttl) { 
        // 0 is allowed and, in sendTo, becomes an expiration of 0.
        if (ttl < 0) 
            throw new IllegalArgumentException("Invalid time-to-live");
    }
    
    public int getDeliveryMode() throws JMSException { 
        checkState();
        return deliveryMode;
    }

    public void setPriority(int priority) throws JMSException { 
        checkState();
        checkPriority(priority);
        this.priority = priority;
    }

    public int getPriority() throws JMSException { 
        checkState();
        return priority;
    }

    public void setTimeToLive(long ttl) throws JMSException { 
        checkState();
        checkTimeToLive(ttl);
        this.timeToLive = ttl;
    }

    public long getTimeToLive() throws JMSException { 
        checkState();
        return timeToLive;
    }

    public Destination getDestination() throws JMSException { 
        checkState();
        return destination;
    }
    
    /**
     * Performs no state check, so calling it twice is harmless; after it, every method that runs
     * checkState throws IllegalStateException.
     */
    public void close() throws JMSException { 
        closed = true;
    }

    /**
     * The producer's own flag is tested before the session's state.
     */
    void checkState() throws JMSException { 
        if (closed) 
            throw new javax.jms.IllegalStateException("Producer closed");
        session.checkState();
    }

    /**
     * The destination check runs before checkState, so a closed unidentified producer reports
     * UnsupportedOperationException instead of IllegalStateException.
     */
    public void send(javax.jms.Message message) throws JMSException { 
        if (destination == null) 
            throw new UnsupportedOperationException(
                "Send message with unidentified " + 
                "destination is not supported");
        sendTo(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(javax.jms.Message message, 
                     int deliveryMode, 
                     int priority, 
                     long ttl) throws JMSException { 
        if (destination == null) 
            throw new UnsupportedOperationException(
                "Send message with unidentified " + 
                "destination is not supported");
        sendTo(destination, message, deliveryMode, priority, ttl);
    }

    /**
     * Only for producers built without a destination; a null argument is rejected before the
     * bound-destination check.
     */
    public void send(Destination destination, javax.jms.Message message) 
        throws JMSException { 
        if (destination == null) 
            throw new InvalidDestinationException("null destination");
        if (this.destination != null) 
            throw new UnsupportedOperationException(
                "A destination already specified");
        sendTo(destination, message, deliveryMode, priority, timeToLive);
    }
    
    public void send(Destination destination, 
                     javax.jms.Message message, 
                     int deliveryMode, 
                     int priority, 
                     long ttl) throws JMSException { 
        if (destination == null) 
            throw new InvalidDestinationException("null destination");
        if (this.destination != null) 
            throw new UnsupportedOperationException(
                "A destination already specified");
        sendTo(destination, message, deliveryMode, priority, ttl);
    }

    /**
     * Steps run in order: wrap, stamp headers, attach the encoding, assign a uid and message ID,
     * mirror headers onto the caller's object, then send.
     */
    protected void sendTo(Destination destination, 
                          javax.jms.Message message, 
                          int deliveryMode, 
                          int priority, 
                          long ttl) throws JMSException { 
        checkState();

        javax.jms.Message originalMessage = null;
        // Messages from another provider are copied into the provider's own class; the first
        // matching interface in this chain wins, and anything else becomes a plain MessageImpl.
        if (! (message instanceof MessageImpl)) { 
            originalMessage = message;
            if (message instanceof StreamMessage)
                message = new StreamMessageImpl((StreamMessage) message);
            else if (message instanceof MapMessage)
                message = new MapMessageImpl((MapMessage) message);
            else if (message instanceof TextMessage)
                message = new TextMessageImpl((TextMessage) message); 
            else if (message instanceof ObjectMessage)
                message = new ObjectMessageImpl((ObjectMessage) message);
            else if (message instanceof BytesMessage)
                message = new BytesMessageImpl((BytesMessage) message);
            else
                message = new MessageImpl(message);
        }

        // These overwrite any header values the caller set on the message.
        message.setJMSDestination(destination);
        message.setJMSDeliveryMode(deliveryMode);
        message.setJMSPriority(priority);
        // With ttl 5000 sent at time T, expiration is T + 5000; ttl 0 gives expiration 0.
        if (ttl > 0)
            message.setJMSExpiration(System.currentTimeMillis() + ttl);
        else
            message.setJMSExpiration(0);
        
        ((MessageImpl) message).setCoder(MessageEncodingFactory.getInstance().getMessageEncoding());
        
        WireMessage control = ((MessageImpl) message).getControl();
        // A new uid is created on every call, so sending the same message object twice gives it a
        // new ID each time.
        control.setUid(Uuid.create());
        
        if (! disableMessageID)
            message.setJMSMessageID(WireMessageUtils.getMessageId(control));
        if (! disableTimestamp)
            message.setJMSTimestamp(System.currentTimeMillis());
        
        // When a foreign message was wrapped, its header fields are set from the wrapper so the
        // caller's own object shows what was sent.
        if (originalMessage != null) { 
            originalMessage.setJMSMessageID(message.getJMSMessageID());
            originalMessage.setJMSTimestamp(message.getJMSTimestamp());
            originalMessage.setJMSDestination(message.getJMSDestination());
            originalMessage.setJMSDeliveryMode(message.getJMSDeliveryMode());
            originalMessage.setJMSPriority(message.getJMSPriority());
            originalMessage.setJMSExpiration(message.getJMSExpiration());
        }
        
        // The session id, its current Xid and its checksum algorithm travel with the control
        // message to the requestor.
        Xid xid = session.getXid();
        SendMessage sendMessage = new SendMessage(session.getSessionId(),
                                                  destination,
                                                  control,
                                                  xid,
                                                  session.getCheckSumAlg());
        try {
            // tryAcquire never blocks. With a window of 3, sends one to three each take a permit
            // and go without reply; the fourth finds none and is synchronous, and its reply
            // releases 3 permits, bringing the count back to 3.
            if (semaphore != null && semaphore.tryAcquire()) {
                // This is asynchronous send
                // the message is not negotiated for its delivery status to the server 
                sendMessage.setReplyRequired(false);
                // Marked as not needing a reply, and the return value is not used.
                requestor.request(sendMessage);
            } else {
                // This is a synchronous send, or the window of asynchronous sends is used up
                SendMessage reply = (SendMessage) requestor.request(sendMessage);
                // once a synchronous send is answered, the asynchronous send window is refilled
                if (reply != null && semaphore != null)
                    semaphore.release(asyncSndWindow);
	        }
	    } catch (MessageQueueException e) { 
                // Only MessageQueueException is converted into a JMSException; other exceptions
                // propagate unchanged.
                throw JMSExceptionConverter.convert(e);
	    }
    }
}
