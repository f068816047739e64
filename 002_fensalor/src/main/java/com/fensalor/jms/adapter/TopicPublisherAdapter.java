/*
 * Presents a ProducerAdapter as a TopicPublisher by mapping each publish overload onto the
 * matching send of the producer from getJmsProducer. getTopic casts the destination given at
 * construction.
 */
package com.fensalor.jms.adapter;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class TopicPublisherAdapter extends ProducerAdapter implements TopicPublisher {

	public TopicPublisherAdapter(SessionAdapter session, Topic topic) {
		super(session, topic);
	}

	@Override
	public Topic getTopic() throws JMSException {
		return (Topic) getDestination();
	}

	@Override
	public void publish(Message message) throws JMSException {
		// This overload and the next name no topic, so the target is left to the producer.
		getJmsProducer().send(message);
	}

	@Override
	public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		getJmsProducer().send(message, deliveryMode, priority, timeToLive);
	}

	@Override
	public void publish(Topic topic, Message message) throws JMSException {
		// The topic argument names the target for this call only.
		getJmsProducer().send(topic, message);
	}

	@Override
	public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		getJmsProducer().send(topic, message, deliveryMode, priority, timeToLive);
	}
}
