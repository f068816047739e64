/*
 * Management interface for event policies, with lookups by queue and policy name, by queue alone,
 * or by client id, and add, update and remove operations that may throw. The constants fix the
 * service name and the JMX object name built from it under the manager type.
 */
package com.fensalor.mq.event;

import com.fensalor.mq.config.event.ClientEventPolicyConfig;
import com.fensalor.mq.config.event.EventPolicyConfig;
import com.fensalor.mq.config.event.QueueEventPolicyConfig;
import com.fensalor.mq.manager.MQManagerMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.Collection;

import javax.management.ObjectName;

public interface EventPolicyManagerMBean extends MQManagerMBean {
	public static final String SERVICE_NAME = "EventPolicyManager";
	/**
	 * Built once, when the interface is initialized, from the manager type and SERVICE_NAME, so
	 * renaming the service also changes this object name.
	 */
	public static final ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, SERVICE_NAME);
	
	public EventPolicyConfig getEventPolicyConfig(String queueName,String policyName);
	
	public QueueEventPolicyConfig getQueueEventPolicyConfig(String queueName);
	
	public ClientEventPolicyConfig getClientEventPolicyConfig(String clientId);
	
	public Collection<EventPolicyConfig> getEventPolicyConfigs(String queueName);
	
	public EventPolicyConfig removeEventPolicyConfig(String queueName,String policyName) throws Exception;
	
	public void addEventPolicyConfig(EventPolicyConfig config)throws Exception;
	
	public void updateEventPolicyConfig(EventPolicyConfig config)throws Exception;
}
