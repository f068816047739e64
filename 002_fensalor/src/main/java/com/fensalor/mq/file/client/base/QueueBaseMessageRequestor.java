/*
 * Sends serializable payloads to JMS queues over one shared connection. When a reply queue is
 * named, it waits for the reply whose correlation ID matches the sent message. The three shorter
 * request overloads all lead into the four-argument one, supplying the stored timeout and, for the
 * one-argument form, fixed request and reply queue names. Each call opens and closes its own
 * session, while the connection stays open until close().
 */
package com.fensalor.mq.file.client.base;

import com.fensalor.jms.util.JmsIOHelper;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

public class QueueBaseMessageRequestor implements IMessageRequestor {

	/**
	 * Property name under which the payload's Class.toString() text travels with the message.
	 */
	private final static String CONTAIN_CLASS = "class";

	private final Connection conn;

	private long timeout;

	public QueueBaseMessageRequestor(Connection connection) {
		// The default reply wait is 12000 ms.
		this(connection, 12000L);
	}

	public QueueBaseMessageRequestor(Connection connection, long timeout) {
		this.conn = connection;
		this.timeout = timeout;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void close() {
		JmsIOHelper.closeJMSResource(conn);
	}

	public Serializable request(Serializable data, String queueName, String ReplyQueueName, long timeout)
			throws Exception {
		Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		try {
			MessageProducer producer = session.createProducer(session.createQueue(queueName));
			ObjectMessage msg = session.createObjectMessage(data);
			msg.setStringProperty(CONTAIN_CLASS, data.getClass().toString());
			// A null reply name leaves JMSReplyTo unset and makes the call one-way: it returns
			// null right after the send.
			Queue replyQueue = (ReplyQueueName != null ? session.createQueue(ReplyQueueName) : null);
			msg.setJMSReplyTo(replyQueue);
			// Sent non-persistent at priority 4, with a time-to-live of 0, which JMS treats as
			// never expiring.
			producer.send(msg, DeliveryMode.NON_PERSISTENT, 4, 0L);
			if (replyQueue == null)
				return null;
			conn.start();
			// The selector uses the message ID that send assigned, so the send must come first. A
			// receive that times out returns null, and that null is turned into an exception.
			Message recv = session.createConsumer(replyQueue, "JMSCorrelationID='" + msg.getJMSMessageID() + "'")
					.receive(timeout);
			if (recv == null)
				throw new Exception("timeout when receiving reply.");
			else
				return ((ObjectMessage) recv).getObject();
		} finally {
			// Closing the session also closes the producer and consumer created from it.
			JmsIOHelper.closeJMSResource(session);
		}
	}

	public void request(Serializable data, String topicOrQueueName) throws Exception {
		request(data, topicOrQueueName, null);
	}

	public Serializable request(Serializable data, String topicOrQueueName, String ReplyTopicOrQueueName)
			throws Exception {
		return request(data, topicOrQueueName, ReplyTopicOrQueueName, timeout);
	}

	public Serializable request(Serializable data) throws Exception {
		return request(data, "SYSTEM.Queue.Local.FT_ADMIN_REQUEST", "SYSTEM.Queue.Local.FT_ADMIN_REPLY");
	}

}
