/*
 * Publisher manager interface whose SERVICE_NAME and OBJECT_NAME hide those of TopicManagerMBean,
 * giving this manager its own JMX name.
 */
package com.fensalor.mq.topic;

import com.fensalor.mq.config.resource.PublisherConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import javax.management.ObjectName;

public interface PublisherManagerMBean extends AbstractTopicManagerMBean<PublisherConfig> {
	String SERVICE_NAME = "PublisherManager";
	
	ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, SERVICE_NAME);
}
