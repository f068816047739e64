/*
 * Management interface for the MQ service manager: it sets the service configuration file, lists
 * the ObjectNames of the managed services, and fixes its own registration name.
 */
package com.fensalor.mq.server;

import com.fensalor.mq.manager.MQManagerMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.Set;

import javax.management.ObjectName;

// MQ服务管理器
public interface MQServiceManagerMBean extends MQManagerMBean {
	public String getServiceConfigFile();
	public void setServiceConfigFile(String serviceConfigFile);
	/**
	 * Returns the names the services are registered under, not the service objects themselves.
	 */
	public Set<ObjectName> getMQServiceObjectNames();
	
	public static final String SERVICE_NAME = "MQServiceManager";
	/**
	 * Registered under the Manager type rather than MQService.
	 */
	public static final ObjectName OBJECT_NAME = MBeanUtils
			.createObjectName(MQType.Manager, SERVICE_NAME);
}
