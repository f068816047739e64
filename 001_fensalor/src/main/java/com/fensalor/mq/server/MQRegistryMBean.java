/*
 * Management interface published under a fixed object name built from its type and SERVICE_NAME,
 * which looks up object names by type and JMX name.
 */
package com.fensalor.mq.server;

import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.Set;

import javax.management.ObjectName;

public interface MQRegistryMBean extends MQServiceMBean {
	public static final String SERVICE_NAME = "MQRegistry";
	public static final ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.MQService, SERVICE_NAME);

	public ObjectName getObjectName(MQType mqType, String jmxName);

	public Set<ObjectName> getObjectNames(MQType mqType);
}
