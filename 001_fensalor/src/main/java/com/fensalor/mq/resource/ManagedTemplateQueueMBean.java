/*
 * Queue management view of a template queue; createQueue takes a QueueConfig, returns an
 * ObjectName and may throw.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.TemplateQueueConfig;

import javax.management.ObjectName;

public interface ManagedTemplateQueueMBean<T extends TemplateQueueConfig> extends ManagedQueueMBean<T> {

	ObjectName createQueue(QueueConfig conf) throws Exception;
}
