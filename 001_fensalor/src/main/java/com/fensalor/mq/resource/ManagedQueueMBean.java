/*
 * Queue view on top of the destination view: cluster flag, priority and weight as read-write
 * values, plus record count, used volume and statistics as CompositeData.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.QueueConfig;

import javax.management.openmbean.CompositeData;

public interface ManagedQueueMBean<T extends QueueConfig> extends ManagedDestinationMBean<T> {

    boolean isClustered();

    void setClustered(boolean clustered);

    CompositeData getStatsData();

    int getRecordsCount();

    long getUsedVolume();

    int getClusterPriority();

    void setClusterPriority(int priority);

    int getClusterWeight();

    void setClusterWeight(int weight);
}
