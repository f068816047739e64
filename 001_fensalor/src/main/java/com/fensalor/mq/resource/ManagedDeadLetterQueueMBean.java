/*
 * Queue management view for dead letter queues that adds only the StatisticsProvider contract.
 */
package com.fensalor.mq.resource;

import com.fensalor.management.StatisticsProvider;
import com.fensalor.mq.config.resource.DeadLetterQueueConfig;

public interface ManagedDeadLetterQueueMBean<T extends DeadLetterQueueConfig> extends ManagedQueueMBean<T> , StatisticsProvider {

}
