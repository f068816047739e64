/*
 * Managed resource for an ordinary publisher topic; it passes the Publisher type, resource manager
 * and config to ManagedTopic, which supplies all behaviour.
 */
package com.fensalor.mq.topic;

import com.fensalor.mq.config.resource.PublisherConfig;
import com.fensalor.mq.config.resource.TopicType;
import com.fensalor.mq.resource.ResourceManager;

public class ManagedPublisher extends ManagedTopic<PublisherConfig> implements ManagedPublisherMBean {
    public ManagedPublisher(ResourceManager resMgr, PublisherConfig config) {
        super(TopicType.Publisher, resMgr, config);
    }
}
