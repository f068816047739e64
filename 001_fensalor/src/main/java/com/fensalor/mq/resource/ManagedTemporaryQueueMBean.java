/*
 * Dynamic queue management view for temporary queues, adding no members.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.TemporaryQueueConfig;

public interface ManagedTemporaryQueueMBean<T extends TemporaryQueueConfig> extends ManagedDynamicQueueMBean<T> {
}
