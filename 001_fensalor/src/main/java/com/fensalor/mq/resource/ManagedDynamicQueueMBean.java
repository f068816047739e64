/*
 * Local queue management view for dynamic queues that adds no members.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.DynamicQueueConfig;

public interface ManagedDynamicQueueMBean<T extends DynamicQueueConfig> extends ManagedLocalQueueMBean<T> {
}
