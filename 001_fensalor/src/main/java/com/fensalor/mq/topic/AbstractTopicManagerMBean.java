/*
 * Generic topic manager interface with no members of its own; it leaves T for subtypes to bind.
 */
package com.fensalor.mq.topic;

import com.fensalor.mq.config.resource.TopicConfig;

public interface AbstractTopicManagerMBean<T extends TopicConfig> extends TopicManagerMBean<T> {

}
