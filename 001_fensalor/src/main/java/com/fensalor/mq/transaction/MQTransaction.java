/*
 * Declares the contract of a message queue transaction: putting messages, taking them without
 * waiting through a selector and a handle id, registering a listener from a start message id,
 * recovering, and the prepare, commit and rollback steps of a two-phase protocol. Every operation
 * except notifyClosConsumer can fail with MessageQueueException.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.ListenerHandle;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.MessageQueueListener;
import com.fensalor.mq.selector.MessageSelector;

import java.util.List;

public interface MQTransaction {
    public TransactionId getTransactionId() throws MessageQueueException;

    public void putMessage(WireMessage msg) throws MessageQueueException;

    public WireMessage getMessageNoWait(MessageSelector selector, int handleId)
            throws MessageQueueException;

    /**
     * Variant that also takes a list of message handles alongside the selector and handle id.
     */
    public WireMessage getMessageNoWait(
            MessageSelector selector, int handleId, List<MessageHandle> mhs)
                    throws MessageQueueException;

    public void notifyClosConsumer(int handleId);

    public ListenerHandle listenMessage(MessageQueueListener listener,
            MessageSelector selector, long startMessageId, long activeMemberId)
                    throws MessageQueueException;

    public void recover() throws MessageQueueException;

    // Two Phase Transaction Protocol

    public int prepare() throws MessageQueueException;

    public void commit(boolean onePhase) throws MessageQueueException;

    public void rollback() throws MessageQueueException;
}
