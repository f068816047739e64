/*
 * Queue management view shared by subscriber kinds, adding client ID, topic names, a per-topic
 * check and the selector.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.QueueConfig;

public interface ManagedAbstractSubscriberMBean<T extends QueueConfig> extends ManagedQueueMBean<T> {
    String getClientID();

    String[] getTopicNames();

    boolean isTopicSubscribed(String topicName);

    String getMessageSelector();
}
