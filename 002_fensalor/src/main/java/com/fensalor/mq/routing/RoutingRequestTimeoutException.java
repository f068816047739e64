/*
 * A MessageQueueException subtype with a message-only constructor, so callers can catch it apart
 * from its parent.
 */
package com.fensalor.mq.routing;

import com.fensalor.mq.queue.MessageQueueException;

public class RoutingRequestTimeoutException extends MessageQueueException {
    private static final long serialVersionUID = -998381839900835334L;
	
	public RoutingRequestTimeoutException(String message) {
		super(message);
	}
}
