/*
 * Adapts a shared consumer to the QueueReceiver interface; every call, including delivery, start
 * and stop, is forwarded to one BaseMessageConsumerImpl built by MessageConsumerFactory. Only
 * getQueue adds a cast of the delegate's destination to Queue.
 */
package com.fensalor.jms.client;

import com.fensalor.jms.transport.DeliverMessage;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class QueueReceiverImpl implements BaseMessageConsumer, QueueReceiver {
    private BaseMessageConsumerImpl delegate;
    
    public QueueReceiverImpl(SessionImpl session, int consumerId, Queue queue, String selector)
            throws JMSException {
        // The consumer id comes from the session, which has already registered the consumer with
        // the server before this constructor runs.
        this.delegate = MessageConsumerFactory.createBaseMessageConsumer(session, consumerId, queue, selector, false);
    }

    public Queue getQueue() throws JMSException {
        return (Queue)delegate.getDestination();
    }
    
    public void abort() {
        delegate.abort();
    }
    
    public void close() throws JMSException {
        delegate.close();
    }

    public MessageListener getMessageListener() throws JMSException {
        return delegate.getMessageListener();
    }

    public String getMessageSelector() throws JMSException {
        return delegate.getMessageSelector(); 
    }

    /**
     * The no-argument form forwards a timeout of -1; the delegate's receive(long) decides how that
     * value is handled.
     */
    public Message receive() throws JMSException {
        return receive(-1);
    }

    public Message receive(long timeout) throws JMSException {
        return delegate.receive(timeout);
    }

    public Message receiveNoWait() throws JMSException {
        return delegate.receiveNoWait();
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        delegate.setMessageListener(listener);
    }

    /**
     * Messages pushed by the connection arrive here and go to the delegate, which handles both
     * listener delivery and receive calls.
     */
    public void asyncReceiveMessage(DeliverMessage msg) {
        delegate.asyncReceiveMessage(msg);
    }

    public int getConsumerId() {
        return delegate.getConsumerId(); 
    }
    
    public void start() {
        delegate.start();
    }
    
    public void stop() {
        delegate.stop();
    }
}
