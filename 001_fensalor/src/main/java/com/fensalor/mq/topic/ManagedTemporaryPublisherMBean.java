/*
 * Topic management interface bound to TemporaryPublisherConfig, adding no members.
 */
package com.fensalor.mq.topic;

import com.fensalor.mq.config.resource.TemporaryPublisherConfig;

public interface ManagedTemporaryPublisherMBean extends ManagedTopicMBean<TemporaryPublisherConfig> {

}
