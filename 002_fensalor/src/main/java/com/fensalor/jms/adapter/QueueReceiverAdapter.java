/*
 * Queue receiver view of ConsumerAdapter: no subscription name, noLocal false, and getQueue casts
 * the consumer's destination back to Queue.
 */
package com.fensalor.jms.adapter;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class QueueReceiverAdapter extends ConsumerAdapter implements QueueReceiver {

	public QueueReceiverAdapter(SessionAdapter session, Queue queue, String messageSelector) {
		super(session, queue, messageSelector, null /* subscriptionName */, false/* noLocal */);
	}

	@Override
	public Queue getQueue() throws JMSException {
		return (Queue) getDestination();
	}
}
