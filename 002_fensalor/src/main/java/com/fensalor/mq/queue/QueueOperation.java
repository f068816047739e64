/*
 * Contract for queue-side work on messages: accepting a handle, storing a wire message, enabling a
 * handle and removing a message directly.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;

public interface QueueOperation {
    public boolean accept(MessageHandle mh);

    public MessageHandle store(WireMessage msg) throws MessageQueueException;

    public void enableHandle(MessageHandle newMH);

    public void directRemoveMessage(MessageHandle mh) throws MessageQueueException;
}
