/*
 * Declares a closeable request/reply contract over named destinations: send a serializable
 * payload, and optionally wait for a reply on a second destination, with overloads that fill in
 * defaults.
 */
package com.fensalor.mq.file.client.base;

import java.io.Closeable;
import java.io.Serializable;

public interface IMessageRequestor extends Closeable {
	
	public Serializable request(Serializable data, String topicOrQueueName, String ReplyTopicOrQueueName,
			long timeout) throws Exception;

	public void request(Serializable data, String topicOrQueueName) throws Exception;

	public Serializable request(Serializable data, String topicOrQueueName, String ReplyTopicOrQueueName)
			throws Exception;

	public Serializable request(Serializable data) throws Exception;

	public void close();

}
