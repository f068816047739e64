/*
 * Pool manager specialized to remote pool configs, with a fixed service name and a JMX object name
 * built under the manager type.
 */
package com.fensalor.mq.file.server.manage;

import com.fensalor.mq.config.file.RemoteFilePoolConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import javax.management.ObjectName;

public interface RemoteFilePoolManagerMBean extends FilePoolManagerMBean<RemoteFilePoolConfig> {
	
	public static final String SERVICE_NAME = "RemoteFilePoolManager";
	public static final ObjectName OBJECT_NAME=MBeanUtils.createObjectName(MQType.Manager,SERVICE_NAME);

}
