/*
 * Management interface for temporary queues, a DynamicQueueManagerMBean that stays generic over a
 * TemporaryQueueConfig subtype.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.TemporaryQueueConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import javax.management.ObjectName;

public abstract interface TemporaryQueueManagerMBean<T extends TemporaryQueueConfig>
    extends DynamicQueueManagerMBean<T>
{
  /**
   * Both constants hide the inherited DynamicQueueManagerMBean ones of the same name, so qualify
   * them by interface.
   */
  public static final String SERVICE_NAME = "TemporaryQueueManager";
  public static final ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, "TemporaryQueueManager");
}
