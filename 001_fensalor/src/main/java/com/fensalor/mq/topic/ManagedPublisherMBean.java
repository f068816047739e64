/*
 * Topic management interface bound to PublisherConfig, adding no members.
 */
package com.fensalor.mq.topic;

import com.fensalor.mq.config.resource.PublisherConfig;

public interface ManagedPublisherMBean extends ManagedTopicMBean<PublisherConfig> {

}
