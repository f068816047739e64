/*
 * Management interface for queue templates. Unlike the other managers it extends
 * ResourceManagerAdaptorMBean directly, repeating some queue queries, adding removeQueue and
 * defining no SERVICE_NAME constant.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.TemplateQueueConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.resource.ResourceManagerAdaptorMBean;

import java.util.List;

import javax.management.ObjectName;

public abstract interface TemplateQueueManagerMBean
    extends ResourceManagerAdaptorMBean<TemplateQueueConfig>
{
  /**
   * Built from the Manager type and the name of the template queue manager service.
   */
  public static final ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, "TemplateQueueManager");
  
  public abstract QueueType getQueueType();
  
  public abstract ObjectName[] getQueues();
  
  public abstract ObjectName[] getQueues(QueueType queueType, boolean flag);
  
  public abstract ObjectName[] getSystemQueues();
  
  public abstract void removeQueue(String name);
  
  public abstract TemplateQueueConfig getConfig(String name);
  
  @Override
  public abstract List<TemplateQueueConfig> getConfigs();
}
