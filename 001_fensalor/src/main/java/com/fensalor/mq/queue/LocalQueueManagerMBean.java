/*
 * Management interface for local queues: the shared queue manager operations typed to
 * LocalQueueConfig, with their service and JMX names.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.LocalQueueConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import javax.management.ObjectName;

public abstract interface LocalQueueManagerMBean
    extends AbstractQueueManagerMBean<LocalQueueConfig>
{
  public static final String SERVICE_NAME = "LocalQueueManager";
  public static final ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, "LocalQueueManager");
}
