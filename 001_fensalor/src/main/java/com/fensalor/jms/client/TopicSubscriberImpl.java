/*
 * Presents the TopicSubscriber interface over a consumer built by MessageConsumerFactory. Every
 * method forwards to impl; only getTopic adds a state check and a cast. The kind of consumer,
 * synchronous or otherwise, is the factory's choice.
 */
package com.fensalor.jms.client;

import com.fensalor.jms.transport.DeliverMessage;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * TopicSubscriber implementation class.
 */
public class TopicSubscriberImpl implements BaseMessageConsumer, TopicSubscriber {

    /**
     * Assigned once in the constructor and then only forwarded to.
     */
    private BaseMessageConsumerImpl impl;

    /**
     * Constructor for TopicSubscriberImpl.
     */
    public TopicSubscriberImpl(SessionImpl session, int consumerId,
                               Topic topic, String messageSelector, boolean noLocal)
                               throws JMSException {
        impl = MessageConsumerFactory.createBaseMessageConsumer(session, consumerId, topic, messageSelector, noLocal);
    }

    /**
     * @see javax.jms.TopicSubscriber#getTopic()
     */
    public Topic getTopic() throws JMSException  {
        // Fails on a closed consumer; the cast relies on the destination being the Topic passed at
        // construction.
        impl.checkState();
        return (Topic)impl.getDestination();
    }

    @Override
    public void abort() {
        impl.abort();
    }

    @Override
    public void asyncReceiveMessage(DeliverMessage dm) {
        impl.asyncReceiveMessage(dm);
    }

    @Override
    public int getConsumerId() {
        return impl.getConsumerId();
    }

    @Override
    public void close() throws JMSException {
        impl.close();
    }

    @Override
    public MessageListener getMessageListener() throws JMSException {
        return impl.getMessageListener();
    }

    @Override
    public String getMessageSelector() throws JMSException {
        return impl.getMessageSelector();
    }

    @Override
    public Message receive() throws JMSException {
        // Forwards as receive(-1); impl decides how a negative timeout is treated.
        return receive(-1);
    }

    @Override
    public Message receive(long timeout) throws JMSException {
        return impl.receive(timeout);
    }

    @Override
    public Message receiveNoWait() throws JMSException {
        return impl.receiveNoWait();
    }

    @Override
    public void setMessageListener(MessageListener messageListener) throws JMSException {
        impl.setMessageListener(messageListener);
    }

    @Override
    public boolean getNoLocal() throws JMSException {
        return impl.getNoLocal();
    }

    @Override
    public void start() {
        impl.start();
    }

    @Override
    public void stop() {
        impl.stop();
    }
}
