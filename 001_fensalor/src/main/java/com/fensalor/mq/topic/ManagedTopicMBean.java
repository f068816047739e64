/*
 * Management interface for a single topic that merges destination, statistics and dispatcher
 * views. It adds subscriber removal, statistics as JMX CompositeData, used volume, record count
 * and topic type.
 */
package com.fensalor.mq.topic;

import com.fensalor.management.StatisticsProvider;
import com.fensalor.mq.config.resource.TopicConfig;
import com.fensalor.mq.config.resource.TopicType;
import com.fensalor.mq.resource.ManagedDestinationMBean;
import com.fensalor.mq.resource.ManagedDispatcherMBean;
import com.fensalor.mq.server.MessageStats;

import javax.management.openmbean.CompositeData;

public interface ManagedTopicMBean<T extends TopicConfig> extends ManagedDestinationMBean<T>,StatisticsProvider,ManagedDispatcherMBean{
	
	void removeSubscriber(String subscriberName);
	
	CompositeData getStatsData();
	
	@Override
	MessageStats getMessageStats();
	
	@Override
	long getMessageCount() throws Exception;

    long getUsedVolume();

    int getRecordsCount();
    
    TopicType getTopicType();
}
