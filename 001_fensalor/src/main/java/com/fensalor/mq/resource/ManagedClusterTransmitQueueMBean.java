/*
 * Queue management view that also provides statistics and exposes its cluster queue name
 * read-only.
 */
package com.fensalor.mq.resource;

import com.fensalor.management.StatisticsProvider;
import com.fensalor.mq.config.resource.ClusterTransmitQueueConfig;

public interface ManagedClusterTransmitQueueMBean<T extends ClusterTransmitQueueConfig> extends ManagedQueueMBean<T> , StatisticsProvider {
    String getClusterQueue();
}
