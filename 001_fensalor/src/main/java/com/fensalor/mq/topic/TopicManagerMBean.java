/*
 * Management interface for a set of topics whose configuration type is T. It finds topics as JMX
 * ObjectNames, manages durable subscriptions by client id and subscriber name, counts the
 * consumers of a topic, and returns configs singly or as a list.
 */
package com.fensalor.mq.topic;

import com.fensalor.mq.config.resource.TopicConfig;
import com.fensalor.mq.config.resource.TopicType;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.resource.ResourceManagerMBean;

import java.util.List;

import javax.management.ObjectName;

public interface TopicManagerMBean<T extends TopicConfig> extends ResourceManagerMBean {

	String SERVICE_NAME = "TopicManager";

	/**
	 * Computed once, when the interface is initialized, from MBeanUtils.createObjectName with
	 * MQType.Manager and SERVICE_NAME. The publisher sub-interfaces declare their own copies.
	 */
	ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, SERVICE_NAME);

    ObjectName[] getTopics();
    
    ObjectName getTopic(String name);	

	void unsubscribe(String clientid, String subscriberName) throws MessageQueueException;

	void removeDurableSubscriptions(String clientId) throws MessageQueueException;

	int getTopicConsumers(String topicName);

	boolean isDurableSubscriberExist(String clientId, String subscriberName);
	
	TopicType getTopicType();
	
	T getConfig(String topicName);
	
	List<T> getConfigs(boolean includeTemporary);
}
