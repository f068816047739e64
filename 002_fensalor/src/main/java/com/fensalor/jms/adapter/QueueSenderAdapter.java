/*
 * Presents a ProducerAdapter as a QueueSender. getQueue casts the destination given at
 * construction, and each send passes its explicit queue through to the producer from
 * getJmsProducer.
 */
package com.fensalor.jms.adapter;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class QueueSenderAdapter extends ProducerAdapter implements QueueSender {

	public QueueSenderAdapter(SessionAdapter session, Queue queue) {
		super(session, queue);
	}

	@Override
	public Queue getQueue() throws JMSException {
		return (Queue) getDestination();
	}

	@Override
	public void send(Queue queue, Message message) throws JMSException {
		// The queue given here, not the one from construction, is the target of this send.
		getJmsProducer().send(queue, message);
	}

	@Override
	public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		getJmsProducer().send(queue, message, deliveryMode, priority, timeToLive);
	}
}
