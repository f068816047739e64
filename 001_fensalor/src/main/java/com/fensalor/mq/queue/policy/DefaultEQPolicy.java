/*
 * Enqueue admission control for one queue. acceptMessage checks whether adding a message keeps the
 * queue within its message depth and byte volume. If not, it waits on a condition until space
 * frees up or the blocking budget runs out. notifyAllDispatch wakes every waiting producer so each
 * one checks the limits again. When the budget expires, the configured Handle decides whether to
 * throw, discard the new message, or push out the message at the head of the queue.
 */
package com.fensalor.mq.queue.policy;

import com.fensalor.logging.Logger;
import com.fensalor.mq.EnqueueCtrlException;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultEQPolicy implements EQPolicy {
    private static final long serialVersionUID = -2159126032807745803L;
    public static final String NAME = "default";
    public static final String KEY_BLOCKING = "blocking";
    public static final String KEY_HANDLE = "handle";
    private final Lock eqCtrlLock = new ReentrantLock();
    private final Condition eqCondition = eqCtrlLock.newCondition();
    private final long blocking;//单位NANOSECONDS
    private final Handle handle;
    private final Logger log;
    private final MessageQueue queue;
    private final int depth;
    private final long volume;

    public DefaultEQPolicy(Map<String, String> propMap, MessageQueue queue) {
        this.log = Logger.getLogger(DefaultEQPolicy.class.toString());
        // Blocking time is read in milliseconds and defaults to 10000. A negative value becomes
        // Long.MAX_VALUE nanoseconds, which is effectively no limit, and 0 means no waiting.
        // Example: 500 becomes 500,000,000 ns.
        long _blocking = propMap.containsKey(KEY_BLOCKING) ? Long.valueOf(propMap.get(KEY_BLOCKING)) : 10000l;
        this.blocking = _blocking < 0 ? Long.MAX_VALUE : TimeUnit.MILLISECONDS.toNanos(_blocking);
        // Handle.valueOf throws IllegalArgumentException for an unknown name, so a bad handle
        // value fails construction. Without the key the handle is ThrowEx.
        this.handle = propMap.containsKey(KEY_HANDLE) ? Handle.valueOf(propMap.get(KEY_HANDLE)) : Handle.ThrowEx;
        this.queue = queue;
        // A depth or volume of zero or below is treated as unlimited by substituting the type's
        // maximum value.
        this.depth = queue.getDepth() <= 0 ? Integer.MAX_VALUE : queue.getDepth();
        this.volume = queue.getVolume() <= 0 ? Long.MAX_VALUE : queue.getVolume();
    }

    public Handle getHandle() {
        return this.handle;
    }

    public long getBlocking() {
        return this.blocking;
    }

    @Override
    public boolean acceptMessage(WireMessage msg) throws MessageQueueException {
        long _blocking = this.blocking;
        boolean result = true;
        eqCtrlLock.lock();
        try {
            do {
                // Limits are checked as if the message were already in. Example: depth 100 with
                // 100 queued messages gives countAfterEnqueue 101, which exceeds the depth, so the
                // producer must wait or apply the handle.
                long countAfterEnqueue = this.queue.getMessageCount() + 1L;
                long volumeAfterEnqueue = this.queue.getUsedVolume() + msg.getMessageSize();
                if (this.depth >= countAfterEnqueue && this.volume >= volumeAfterEnqueue) {
                    result = true;
                    break;
                }
                // Reached on the first pass when blocking is 0. Otherwise it is reached once
                // awaitNanos has used up the remaining time and returned zero or less.
                if (_blocking <= 0) {
                    result = afterBlocking(countAfterEnqueue, volumeAfterEnqueue, msg);
                    break;
                }
                try {
                    // awaitNanos releases the lock while waiting and returns the nanoseconds left.
                    // Repeated wake-ups therefore share one total budget rather than restarting
                    // it.
                    _blocking = this.eqCondition.awaitNanos(_blocking);
                } catch (InterruptedException e) {
                    throw new MessageQueueException("The blocking is interrupted.", e);
                }
                //被唤醒后检查队列是否仍在运行，队列已停止则抛出异常，避免生产者线程一直阻塞在这里
                if (!this.queue.isRunning()) {
                    throw new MessageQueueException("The queue has stoped:" + this.queue.getQueueName());
                }
            } while (true);
        } finally {
            eqCtrlLock.unlock();
        }
        return result;
    }

    @Override
    public void notifyAllDispatch() {
        this.eqCtrlLock.lock();
        try {
            // Wakes every blocked producer under the same lock. Each one rechecks the limits
            // itself, so those that still don't fit go back to waiting.
            this.eqCondition.signalAll();
        } finally {
            this.eqCtrlLock.unlock();
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Applies the overflow Handle once waiting has ended. It returns false when the new message is
     * discarded and true when it may be enqueued after the head is pushed out. ThrowEx and any
     * unrecognised handle throw.
     */
    private boolean afterBlocking(long countAfterEnqueue, long volumeAfterEnqueue, WireMessage msg)
        throws MessageQueueException
    {
        String queueName = this.queue.getQueueName();
        if (this.handle.equals(Handle.ThrowEx)) {
            throw new EnqueueCtrlException(String.format("Queue: %s,out of the depth(%d/%d) or volume(%d/%d byte).",
                queueName, countAfterEnqueue, this.depth, volumeAfterEnqueue, this.volume));
        } else if (this.handle.equals(Handle.Discard)) {
            this.queue.hanldleDiscardedMessage(msg);
            log
                .warning(String
                    .format("Queue: %s , one message is discarded,out of the depth(%d/%d) or volume(%d/%d byte).",
                        queueName, countAfterEnqueue, this.depth, volumeAfterEnqueue, this.volume));
            return false;
        } else if (this.handle.equals(Handle.Push)) {
            if (this.depth == 0 && this.volume == 0) {
                throw new EnqueueCtrlException(String.format("Queue: %s ,depth or volume is 0,could not push.",
                    queueName));
            }
            // Takes the head of the queue to make room. If the queue is empty, nothing is removed
            // and true is still returned.
            WireMessage delMsg = this.queue.poll();
            if (delMsg != null) {
                this.queue.hanldleDiscardedMessage(delMsg);
                log
                    .warning(String
                        .format("Queue: %s , one message is pushed,out of the depth(%d/%d) or volume(%d/%d).",
                            queueName, countAfterEnqueue, this.depth, volumeAfterEnqueue, this.volume));
            }
            return true;
        } else {
            throw new MessageQueueException(String.format(
                "The enqueue policy of %s unsupported handle type:%s", queueName, this.handle));
        }
    }

}
