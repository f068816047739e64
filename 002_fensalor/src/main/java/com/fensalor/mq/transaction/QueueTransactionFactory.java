/*
 * Builds one QueueTransaction per xid on a fixed queue, each construction asking the queue to open
 * a transaction; the group name is "Q:" followed by the queue name.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;

import javax.transaction.xa.Xid;

public class QueueTransactionFactory implements MQTransactionFactory {

    private MessageQueue queue;
    public QueueTransactionFactory(MessageQueue queue) {
        this.queue = queue;
    }

    public String getGroupName() {
        return "Q:" + queue.getQueueName();
    }

    public MQTransaction createTransaction(Xid xid) throws MessageQueueException {
        return new QueueTransaction(queue, xid);
    }

}
