/*
 * Management interface for dynamic queues, generic over any DynamicQueueConfig subtype so that
 * sub-interfaces can fix a narrower config type.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.DynamicQueueConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import javax.management.ObjectName;

public abstract interface DynamicQueueManagerMBean<T extends DynamicQueueConfig>
    extends AbstractQueueManagerMBean<T>
{
  public static final String SERVICE_NAME = "DynamicQueueManager";
  /**
   * Its JMX name pairs the Manager type with the SERVICE_NAME text.
   */
  public static final ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, "DynamicQueueManager");
}
