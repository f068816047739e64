/*
 * Exposes the connection factory configs held by the adaptor's resource map as a JMX MBean.
 * Lookups and listings read only the ConnectionFactory group of that map, and listings can be
 * filtered by whether a resource is a system resource.
 */
package com.fensalor.jms.server;

import com.fensalor.mq.EnumType;
import com.fensalor.mq.config.resource.ConnectionFactoryConfig;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.resource.ResourceManagerAdaptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JMSResourceManager 
    extends ResourceManagerAdaptor<ConnectionFactoryConfig> implements JMSResourceManagerMBean {

    public JMSResourceManager() {
        super("JMSResourceManager");
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
        // Always registers under the fixed object name, ignoring the proposed one.
        return JMSResourceManagerMBean.OBJECT_NAME;
    }

    @Override
    public ConnectionFactoryConfig getConfig(String name) {
        // Looks up the config by name within the connection factory group only.
        return (ConnectionFactoryConfig) getResources().get(ResourceType.ConnectionFactory).get(name);
    }

    @Override
    public List<ConnectionFactoryConfig> getConfigs(Boolean system) {
	Collection<? extends ResourceConfig> lst = getResources().get(ResourceType.ConnectionFactory).values();
        List<ConnectionFactoryConfig> result = new ArrayList<ConnectionFactoryConfig>();
        for (ResourceConfig config: lst) {
            ConnectionFactoryConfig s = (ConnectionFactoryConfig) config;
            // A null filter returns every config; otherwise a config is kept only when
            // MBeanUtils.isSystemResource on its name equals the flag, so false keeps only
            // non-system factories.
            if (system == null) {
                result.add(s);
            } else if (MBeanUtils.isSystemResource(config.getName()) == system.booleanValue()) {
                result.add(s);
            }
        }
        return result;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.ConnectionFactory;
    }

    @Override
    public EnumType getSubType() {
        // Connection factories have no subtype, so null is returned.
        return null;
    }

}
