package com.fensalor.mq.accesser;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueue;

import java.util.List;

/**
 * Queue access where a message fetched without autoAck stays pending until ack or recover is
 * called with its id.
 */
public interface AMQAccesser {
	/**
	 * Put message.
	 */
	void putMessage(MessageQueue queue, WireMessage msg) throws Exception;

	/**
	 * Get message.Return null if not exist.
	 */
	WireMessage getMessage(MessageQueue queue, long timeout, boolean autoAck)
			throws Exception;

	/**
	 * Ack msg.
	 */
	void ack(String msgId) throws Exception;

	/**
	 * Recover msg.
	 */
	void recover(String msgId) throws Exception;

	/**
	 * Return pending message stats list.
	 */
	List<PendingMessageStats> getPendingStats();

	/**
	 * Return num of pending messages.
	 */
	int getPendingMessageCount();
}
