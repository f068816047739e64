/*
 * Base for message queues that keeps the settable queue attributes in volatile fields: depth,
 * volume, maximum message size, EQ policy and message filter. Because the fields are volatile, a
 * value set by one thread is seen by the next getter call on another thread without locking. It
 * also turns the shorter interface overloads into calls on the fuller ones, which subclasses
 * implement along with the real queue work.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.filter.MessageFilter;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.policy.EQPolicy;
import com.fensalor.mq.transaction.TransactionId;

public abstract class AbstractMessageQueue implements MessageQueue {

    protected volatile int depth;
    protected volatile long volume;
    protected volatile int maxMsgSize;
    protected volatile EQPolicy eqPolicy;

    protected AbstractMessageQueue() {
    }

    @Override
    public TransactionId createTransaction() throws MessageQueueException {
        // The short overloads here and below pass null as the extra argument, or true in the case
        // of commit. Subclass implementations must therefore accept those values.
        return createTransaction(null);
    }

    @Override
    public WireMessage getMessageNoWait(TransactionId txid) throws MessageQueueException {
        return getMessageNoWait(txid, null);
    }

    @Override
    public ListenerHandle listenMessage(MessageQueueListener l, TransactionId txid, long maxwait, long timeout)
            throws MessageQueueException {
        return listenMessage(l, txid, null, maxwait, timeout);
    }

    @Override
    public void commit(TransactionId txid) throws MessageQueueException {
        commit(txid, true);
    }

    private volatile MessageFilter filter = null;

    @Override
    public MessageFilter getMessageFilter() {
        return filter;
    }

    @Override
    public void setMessageFilter(MessageFilter f) {
        this.filter = f;
    }

    @Override
    public void setDepth(int depth) {
        this.depth = depth;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public long getVolume() {
        return volume;
    }

    @Override
    public void setVolume(long vol) {
        this.volume = vol;
    }

    @Override
    public void setEQPolicy(EQPolicy eqPolicy) {
        this.eqPolicy = eqPolicy;
    }

    @Override
    public EQPolicy getEQPolicy() {
        return eqPolicy;
    }

    @Override
    public int getMaxMessageSize() {
        return maxMsgSize;
    }

    @Override
    public void setMaxMessageSize(int maxMsgSize) {
        this.maxMsgSize = maxMsgSize;
    }
}
