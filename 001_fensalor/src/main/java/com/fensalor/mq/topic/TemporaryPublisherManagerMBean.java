/*
 * Temporary publisher manager interface whose SERVICE_NAME and OBJECT_NAME hide the inherited
 * ones. OBJECT_NAME is built once, when the interface is initialized.
 */
package com.fensalor.mq.topic;

import com.fensalor.mq.config.resource.TemporaryPublisherConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import javax.management.ObjectName;

public interface TemporaryPublisherManagerMBean extends AbstractTopicManagerMBean<TemporaryPublisherConfig> {
	String SERVICE_NAME = "TemporaryPublisherManager";
	
	ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, SERVICE_NAME);
}
