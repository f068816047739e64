/*
 * Builds one TopicTransaction per xid on a fixed broker, each construction asking the broker to
 * open a transaction; the group name is "T:" followed by the topic name.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.topic.TopicBroker;

import javax.transaction.xa.Xid;

public class TopicTransactionFactory implements MQTransactionFactory {

    private TopicBroker broker;

    public TopicTransactionFactory(TopicBroker broker) {
        this.broker = broker;
    }

    public String getGroupName() {
        return "T:" + broker.getTopicName();
    }

    public MQTransaction createTransaction(Xid xid) throws MessageQueueException {
        return new TopicTransaction(broker, xid);
    }

}
