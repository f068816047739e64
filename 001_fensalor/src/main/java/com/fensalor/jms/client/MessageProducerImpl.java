/*
 * Implements the JMS producer side: it keeps the per-producer send defaults and turns each send
 * call into one SendMessage request to the session's Requestor. Every public entry point funnels
 * into sendTo, which wraps foreign messages, stamps the JMS headers, assigns a fresh uid and
 * message ID, and copies the headers back to the caller's object. When the destination sets a
 * positive batching window, a Semaphore lets that many sends go out without waiting for a reply. A
 * synchronous send whose reply is non-null then refills the window.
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
    private Requestor requestor;
    private DestinationImpl destination;
    private boolean closed = false;
    private boolean disableMessageID = false;
    private boolean disableTimestamp = false;
    /**
     * These defaults are overwritten in the constructor with the connection factory's defaults, so
     * they only matter until construction finishes.
     */
    private int deliveryMode = DeliveryMode.PERSISTENT;
    private int priority = 4;
    private long timeToLive = 0;
    //for batch ack message
    private Semaphore semaphore;
    /**
     * Size of the no-reply send window; it stays 0, and semaphore stays null, when the producer
     * has no destination or the option is 0 or negative.
     */
    private int asyncSndWindow;
    
    /**
     * Each setter called here runs checkState, so creating a producer on a closed session throws,
     * and bad factory defaults fail with IllegalArgumentException from the static validators.
     */
    MessageProducerImpl(SessionImpl session, Destination dest) throws JMSException {
        this.session = session;
        this.requestor = session.getRequestor();
        this.destination = (DestinationImpl)dest;
        
        ConnectionFactoryImpl cf = session.getConnection().getConnectionFactory();
        setDeliveryMode(cf.getDefaultDeliveryMode());
        setPriority(cf.getDefaultPriority());
        setTimeToLive(cf.getDefaultTimeToLive());
        
        // 按目的地配置的发送窗口控制异步发送
        if(destination != null){
        	// The window is read from the destination's "Policy.Send.Batching" option with default
        	// 0; for example a value of 3 creates a Semaphore holding 3 permits.
        	asyncSndWindow = destination.getOptionIntValue(
        			"Policy.Send.Batching", 0);
        	if(asyncSndWindow > 0)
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
    
    public void setDeliveryMode(int deliveryMode) throws JMSException {
        checkState();
        checkDeliveryMode(deliveryMode);
        this.deliveryMode = deliveryMode;
    }
    
    /**
     * The validators are static and throw IllegalArgumentException rather than JMSException, so
     * the header values given to either send overload that takes them are not checked by this
     * class.
     */
    public static void checkDeliveryMode(int deliveryMode) {
        if (deliveryMode != DeliveryMode.PERSISTENT &&
            deliveryMode != DeliveryMode.NON_PERSISTENT) {
            throw new IllegalArgumentException("Invalid delivery mode");
        }
    }
    
    /**
     * The accepted range is 0 to 9 inclusive, so 10 or -1 is rejected.
     */
    public static void checkPriority(int priority) {
        if (priority < 0 || priority > 9)
            throw new IllegalArgumentException("Invalid priority");
    }
    
    /**
     * Zero is allowed; sendTo then sets expiration 0.
     */
    public static void checkTimeToLive(long timeToLive) {
        if (timeToLive < 0)
            throw new IllegalArgumentException("Invalid time-to-live");
    }

    public int getDeliveryMode() throws JMSException {
        checkState();
        return deliveryMode;
    }
    
    public void setPriority(int priority) throws JMSException {
        checkState();
        checkPriority(priority);
        this.priority =  priority; 
    }
    
    public int getPriority() throws JMSException {
        checkState();
        return priority;
    }
    
    public void setTimeToLive(long timeToLive) throws JMSException {
        checkState();
        checkTimeToLive(timeToLive);
        this.timeToLive = timeToLive;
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
     * Only a local flag is set and no request is sent, so calling this twice is harmless;
     * afterwards every getter, setter and send fails in checkState.
     */
    public void close() throws JMSException {
        closed = true;
    }
    
    void checkState() throws JMSException {
        if (closed) 
            throw new javax.jms.IllegalStateException("Producer closed");
        session.checkState(); 
    }
    
    /**
     * These two overloads need a producer created with a destination; the two that take a
     * Destination need one created without, and they reject null first.
     */
    public void send(Message message) throws JMSException {
        if (destination == null)
            throw new UnsupportedOperationException("Send message with unidentified destination is not supported");
        sendTo(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException {
        if (destination == null)
            throw new UnsupportedOperationException("Send message with unidentified destination is not supported");
        sendTo(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination dest, Message message) throws JMSException {
        if (dest == null) 
            throw new InvalidDestinationException("null destination");
        if (destination != null) 
            throw new UnsupportedOperationException("A destination already specified");
        this.sendTo(dest, message, deliveryMode, priority, timeToLive);    
    }

    public void send(Destination dest, Message message,
        int deliveryMode, int priority, long timeToLive) throws JMSException {
        if (dest == null) 
            throw new InvalidDestinationException("null destination");
        if (destination != null) 
            throw new UnsupportedOperationException("A destination already specified");
        this.sendTo(dest, message, deliveryMode, priority, timeToLive);    
    }

    protected void sendTo(Destination dest, Message message,
        int deliveryMode, int priority, long timeToLive) throws JMSException {
        // The closed and session checks run before any header is touched, so a failed send leaves
        // the caller's message unchanged.
        checkState();
        Message origMsg = null;

        //check message type
        if (! (message instanceof MessageImpl)) {
            origMsg = message;

            if (message instanceof StreamMessage)
                message = new StreamMessageImpl ((StreamMessage)message);
            else if (message instanceof MapMessage)
                message = new MapMessageImpl ((MapMessage)message);
            else if (message instanceof TextMessage)
                message = new TextMessageImpl ((TextMessage)message);
            else if (message instanceof ObjectMessage)
                message = new ObjectMessageImpl ((ObjectMessage)message);
            else if (message instanceof BytesMessage)
                message = new BytesMessageImpl ((BytesMessage)message);
            else
                message = new MessageImpl (message);
        }
        
        message.setJMSDestination(dest);
        message.setJMSDeliveryMode(deliveryMode);
        message.setJMSPriority(priority);
        // Expiration is absolute wall-clock time: a time-to-live of 5000 sent at time T gives
        // T+5000, while 0 stores expiration 0.
        if (timeToLive > 0) {
            message.setJMSExpiration(System.currentTimeMillis() + timeToLive);
        } else 
            message.setJMSExpiration(0);
        
        // 对消息编解码
        ((MessageImpl)message).setCoder(MessageEncodingFactory.getInstance().getMessageEncoding());
        WireMessage controlMessage = ((MessageImpl)message).getControl();
        controlMessage.setUid(Uuid.create());
        
        if (!disableMessageID) {
            String msgId = WireMessageUtils.getMessageId(controlMessage);
            message.setJMSMessageID(msgId);
        }
        if (!disableTimestamp) {
            message.setJMSTimestamp(System.currentTimeMillis());
        }

        // copy the assigned headers back to the foreign message
        if (origMsg != null) {
           origMsg.setJMSMessageID(message.getJMSMessageID());
           origMsg.setJMSTimestamp(message.getJMSTimestamp());
           origMsg.setJMSDestination(message.getJMSDestination());
           origMsg.setJMSDeliveryMode(message.getJMSDeliveryMode());
           origMsg.setJMSPriority(message.getJMSPriority());
           origMsg.setJMSExpiration(message.getJMSExpiration());
        }
        
        Xid xid = session.getXid();
        
        SendMessage sendMessage = new SendMessage(session.getSessionId(), dest, controlMessage, xid, session.getCheckSumAlg());
        try {
        	// 异步发消息。
            if (null != semaphore && semaphore.tryAcquire()){
            	sendMessage.setReplyRequired(false);
            	requestor.request(sendMessage);
            }else{
            	// A null reply ends the method normally without releasing permits.
            	SendMessage rtnMsg = requestor.request(sendMessage);
                if (rtnMsg != null) {
                	if(semaphore != null)
                		semaphore.release(asyncSndWindow);
                	return;
                }
            }
        } catch (MessageQueueException ex) {
            // Transport failures reach the caller as JMSException through the converter; no permit
            // is given back here.
            throw JMSExceptionConverter.convert(ex);
        }
    }
}
