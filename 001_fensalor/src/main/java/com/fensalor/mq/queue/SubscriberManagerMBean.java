/*
 * Management interface for durable subscribers, reusing the shared queue manager operations with
 * DurableSubscriberConfig as the config type.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.DurableSubscriberConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import javax.management.ObjectName;

public abstract interface SubscriberManagerMBean
    extends AbstractQueueManagerMBean<DurableSubscriberConfig>
{
  public static final String SERVICE_NAME = "SubscriberManager";
  /**
   * Built from the Manager type and the SERVICE_NAME text.
   */
  public static final ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, "SubscriberManager");
}
