/*
 * Receiving-side target that stores incoming transfer messages directly into a local queue.
 * Writability and free capacity come from the queue's depth limit and volume. Each accepted store
 * signals bit 1 on this target's state.
 */
package com.fensalor.mq.net.transfer;

import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.remote.transfer.MQMessage;
import com.fensalor.mq.remote.transfer.MQMessageKey;
import com.fensalor.mq.util.ex.MQIOException;

import java.io.IOException;

public class MQMessageTargetQueue extends AbstractMQMessageTarget {
    private final LocalQueue queue;

    public MQMessageTargetQueue(LocalQueue queue) {
        this.queue = queue;
        queue.addInterested(interested);
    }

    /**
     * Does nothing, because putMessage already stores and enables the message.
     */
    public void commitMessage(MQMessageKey msgKey) throws IOException {
    }

    public int getAvailableCount() {
        // Free slots are the depth limit minus the current count, clamped at zero. For example,
        // depth 100 with 120 messages gives 0.
        long n = queue.getDepth() - queue.getMessageCount();
        return n < 0 ? 0 : (int) n;
    }

    public long getAvailableSize() {
        // Not clamped, so used volume above the limit gives a negative size.
        return queue.getVolume() - queue.getUsedVolume();
    }

    public int putMessage(MQMessage msg) throws IOException {
        TransferMQMessage tempage = (TransferMQMessage) msg;
        WireMessage wiremsg = tempage.getWrappedMessage();
        MessageHandle handle = wiremsg.getMessageHandle();
        try {
            // Returns 1 when the queue accepts the handle and the message is stored and enabled,
            // and 3 when the queue refuses it. Any exception is wrapped in MQIOException.
            if (queue.accept(handle)) {
                MessageHandle temp = queue.store(wiremsg);
                queue.enableHandle(temp);
                state.notifyStateChanged(1);
                return 1; // accepted
            } else {
                return 3; // rejected
            }
        } catch (Exception e) {
            throw new MQIOException("Error occured when store message.", e);
        }
    }

    public String toString() {
        return "type=Queue , name=" + getName();
    }

    public String getName() {
        return queue.getQueueName();
    }

    public boolean isClosed() {
        return !queue.isRunning();
    }

    public DestType getTargetType() {
        return DestType.Queue;
    }

    public boolean isWritable() {
        // Uses the same arithmetic as getAvailableCount, so the target is writable exactly when
        // that count is above zero.
        long c = queue.getDepth() - queue.getMessageCount();
        return c > 0;
    }

    public void close() {
        // Only detaches the listener; the queue itself is not stopped here.
        queue.removeInterested(interested);
    }
}
