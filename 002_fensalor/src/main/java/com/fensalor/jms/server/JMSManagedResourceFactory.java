/*
 * Registers a connection factory as an MBean: it accepts only a ConnectionFactoryConfig, wraps it
 * in a JMSResource and registers it under the config's object name.
 */
package com.fensalor.jms.server;

import com.fensalor.mq.config.ManagedResourceFactory;
import com.fensalor.mq.config.resource.ConnectionFactoryConfig;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.resource.ResourceManager;

import javax.management.ObjectInstance;

public class JMSManagedResourceFactory extends ManagedResourceFactory {

    public JMSManagedResourceFactory(ResourceManager rm) {
        super(rm);
    }

    @Override
    public ObjectInstance registerMBean(ResourceConfig config) throws Exception {
        // Any other config type is rejected before anything is built or registered.
        if (!(config instanceof ConnectionFactoryConfig)) {
            throw new Exception("The config is not a connection factory config.");
        }
        ConnectionFactoryConfig cfg = (ConnectionFactoryConfig)config;
        JMSResource resource = new JMSResource(resourceMgr, cfg);
        return resourceMgr.registerMBean(resource, cfg.getObjectName());
    }
}
