/*
 * Picks the dead letter queue to use: the configured named queue when it exists on this server,
 * otherwise the server's default dead letter queue.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.queue.DeadLetterQueueCallback;
import com.fensalor.mq.queue.DestinationException;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.LocalQueueManager;
import com.fensalor.mq.server.MQServer;

public class DefaultDeadLetterQueueCallback implements DeadLetterQueueCallback {
	private MQServer server;
	private String deadLetterQueueName;
	
	public DefaultDeadLetterQueueCallback(MQServer server, String deadLetterQueueName) {
		this.server = server;
		this.deadLetterQueueName = deadLetterQueueName;
	}

	@Override
	public LocalQueue getDeadLetterQueue() {
		LocalQueueManager queueMgr = server.getLocalQueueManager();
		try {
			// A null name or a queue that doesn't exist falls back to the default. Lookup errors
			// become an unchecked RuntimeException because this method declares no checked
			// exception.
			if (deadLetterQueueName != null && queueMgr.existQueue(deadLetterQueueName)) {
				return (LocalQueue) queueMgr.getLocalQueue(deadLetterQueueName);
			} else {
				return server.getDefaultDeadLetterQueue();
			}
		} catch (DestinationException e) {
			throw new RuntimeException("unable to getDeadLetterQueue", e);
		}
	}

}
