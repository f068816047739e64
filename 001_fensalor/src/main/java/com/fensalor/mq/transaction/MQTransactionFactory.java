/*
 * Creates transactions from an XA Xid, which may fail with MessageQueueException, and exposes a
 * group name.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.queue.MessageQueueException;

import javax.transaction.xa.Xid;

public interface MQTransactionFactory {
    public String getGroupName();
    public MQTransaction createTransaction(Xid xid)
            throws MessageQueueException;
}
