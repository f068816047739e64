/*
 * Shared management interface of the queue manager MBeans, generic over the configuration type T.
 * Queues are exposed as JMX ObjectNames, configs and queues are looked up by name, and a queue's
 * consumers can be counted.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.resource.ResourceManagerAdaptorMBean;

import java.util.List;

import javax.management.ObjectName;

public abstract interface AbstractQueueManagerMBean<T extends QueueConfig>
    extends ResourceManagerAdaptorMBean<T>
{
  public abstract QueueType getQueueType();
  
  public abstract ObjectName[] getQueues();
  
  public abstract ObjectName[] getQueues(QueueType queueType, boolean flag);
  
  public abstract T getConfig(String name);
  
  @Override
  public abstract List<T> getConfigs(boolean flag);
  
  public abstract ObjectName[] getSystemQueues();
  
  public abstract ObjectName getQueue(String name);
  
  /**
   * Builds a new queue from the named template and returns its ObjectName; it may throw any
   * Exception.
   */
  public abstract ObjectName createQueueByTemplate(String templateName, String queueName, String description, boolean flag, String owner)
      throws Exception;
  
  public abstract int getQueueConsumers(String queueName);
}
