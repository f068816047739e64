/*
 * Management contract for the manager of connection factory configurations. It fixes a service
 * name, builds a Manager ObjectName from it, and offers lookup of one config by name or a list of
 * them.
 */
package com.fensalor.jms.server;

import com.fensalor.mq.config.resource.ConnectionFactoryConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.resource.ResourceManagerMBean;

import java.util.List;

import javax.management.ObjectName;

public interface JMSResourceManagerMBean extends ResourceManagerMBean {

    String SERVICE_NAME = "JMSResourceManager";

    ObjectName OBJECT_NAME =
        MBeanUtils.createObjectName(MQType.Manager, SERVICE_NAME);

    ConnectionFactoryConfig getConfig(String name);

    /**
     * activeOnly is a boxed Boolean, so callers may pass null; what null means is left to the
     * implementation.
     */
    List<ConnectionFactoryConfig> getConfigs(Boolean activeOnly);
}
