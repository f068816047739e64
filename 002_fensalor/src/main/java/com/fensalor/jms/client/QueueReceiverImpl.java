/*
 * Receives messages from a queue by forwarding every call to one consumer delegate built by
 * MessageConsumerFactory from the session, acknowledge mode, queue and selector. Besides
 * forwarding, the class only casts the delegate's destination to Queue and turns the no-argument
 * receive into receive(-1).
 */
package com.fensalor.jms.client;

import com.fensalor.jms.transport.DeliverMessage;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class QueueReceiverImpl implements BaseMessageConsumer, QueueReceiver 
{
    private BaseMessageConsumerImpl impl;
    
    public QueueReceiverImpl(SessionImpl session, 
                             int acknowledgeMode, 
                             Queue queue, 
                             String selector) throws JMSException { 
        // The delegate is created once here and never replaced.
        this.impl = MessageConsumerFactory.createBaseMessageConsumer(session, acknowledgeMode, queue, selector, false);
    }
    
    /**
     * A destination that is not a Queue would fail this cast with ClassCastException.
     */
    public Queue getQueue() throws JMSException { 
        return (Queue) impl.getDestination();
    }
    
    public void abort() { 
        impl.abort();
    }
    
    public void close() throws JMSException { 
        impl.close();
    }

    public MessageListener getMessageListener() throws JMSException {
    	return impl.getMessageListener();
    }
    
 
    public String getMessageSelector() throws JMSException {
    	return impl.getMessageSelector();
    }
 
    public Message receive() throws JMSException {
    	// Passes -1 as the timeout to the delegate's receive(long).
    	return receive(-1);
    }

    public Message receive(long timeout) throws JMSException {
    	return impl.receive(timeout);
    }
    
    public Message receiveNoWait() throws JMSException {
    	return impl.receiveNoWait();
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        impl.setMessageListener(listener);
    }
    
    /**
     * Deliveries pushed to this consumer go straight to the delegate, the same as consumer id,
     * start and stop.
     */
    public void asyncReceiveMessage(DeliverMessage message) {
        impl.asyncReceiveMessage(message);
    }
    
    public int getConsumerId() {
        return impl.getConsumerId();
    }
    
    public void start()
    {
        impl.start();
    }
    
    public void stop()
    {
        impl.stop();
    }
}
