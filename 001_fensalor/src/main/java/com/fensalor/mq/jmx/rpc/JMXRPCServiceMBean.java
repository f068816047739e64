/*
 * Management interface for the JMX RPC service, registered under an object name built from the
 * MQService type and the service name, and exposing its protocol.
 */
package com.fensalor.mq.jmx.rpc;

import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.server.MQServiceMBean;

import javax.management.ObjectName;

/**
 * JMX远程客户端服务
 *
 */
public interface JMXRPCServiceMBean extends MQServiceMBean {

	public static final String SERVICE_NAME = "JMXRPCService";

	public static final ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.MQService, SERVICE_NAME);
	
	public String getProtocol();
	
}
