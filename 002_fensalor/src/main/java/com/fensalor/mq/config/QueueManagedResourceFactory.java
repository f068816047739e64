/*
 * Creates the managed queue object that matches a queue config's type and registers it with the
 * resource manager under the config's object name. The type comes from getQueueType, and each
 * branch casts the config to the subclass that pairs with that type. Non-queue configs and unknown
 * types throw, and the Forward type registers nothing and returns null.
 */
package com.fensalor.mq.config;

import com.fensalor.mq.config.resource.DeadLetterQueueConfig;
import com.fensalor.mq.config.resource.DurableSubscriberConfig;
import com.fensalor.mq.config.resource.DynamicQueueConfig;
import com.fensalor.mq.config.resource.LocalQueueConfig;
import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.RemoteQueueConfig;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.TemplateQueueConfig;
import com.fensalor.mq.config.resource.TemporaryQueueConfig;
import com.fensalor.mq.config.resource.TemporarySubscriberConfig;
import com.fensalor.mq.resource.ManagedDeadLetterQueue;
import com.fensalor.mq.resource.ManagedDynamicQueue;
import com.fensalor.mq.resource.ManagedLocalQueue;
import com.fensalor.mq.resource.ManagedRemoteQueue;
import com.fensalor.mq.resource.ManagedSubscriber;
import com.fensalor.mq.resource.ManagedTemplateQueue;
import com.fensalor.mq.resource.ManagedTemporaryQueue;
import com.fensalor.mq.resource.ManagedTemporarySubscriber;
import com.fensalor.mq.resource.ResourceManager;

import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Queue类型的资源对象工厂类.
 */
public class QueueManagedResourceFactory extends ManagedResourceFactory {

  /**
   * Queue类型资源工厂类的构造函数.
   *
   * @param resourceMgr 资源管理器
   */
  public QueueManagedResourceFactory(ResourceManager resourceMgr) {
    super(resourceMgr);
  }

  @SuppressWarnings("unchecked")
  public ObjectInstance registerMBean(ResourceConfig config) throws Exception {
    // Checked first so the cast below cannot fail; a topic config, for example, is rejected here
    // with a plain Exception.
    if (!(config instanceof QueueConfig)) {
      throw new Exception("The config is not a queue config.");
    }
    QueueConfig queueConfig = (QueueConfig) config;
    // Read once and shared by every branch, so the MBean name comes from the config rather than
    // from the managed object.
    ObjectName objectName = queueConfig.getObjectName();
    QueueType queueType = queueConfig.getQueueType();
    // Types are compared in a fixed order; the first match decides, and each matching branch
    // returns at once.
    if (queueType.equals(QueueType.Local)) {
      ManagedLocalQueue destination =
          new ManagedLocalQueue(resourceMgr, (LocalQueueConfig) queueConfig);
      return resourceMgr.registerMBean(destination, objectName);
    } else if (queueType.equals(QueueType.Remote)) {
      ManagedRemoteQueue destination =
          new ManagedRemoteQueue(resourceMgr, (RemoteQueueConfig) queueConfig);
      return resourceMgr.registerMBean(destination, objectName);
    } else if (queueType.equals(QueueType.Template)) {
      ManagedTemplateQueue templateQueue =
          new ManagedTemplateQueue(resourceMgr, (TemplateQueueConfig) queueConfig);
      return resourceMgr.registerMBean(templateQueue, objectName);
    } else if (queueType.equals(QueueType.Forward)) {
      // 暂不支持Forward队列
      return null;
    } else if (queueType.equals(QueueType.DeadLetter)) {
      ManagedDeadLetterQueue deadLetterQueue =
          new ManagedDeadLetterQueue(resourceMgr, (DeadLetterQueueConfig) queueConfig);
      return resourceMgr.registerMBean(deadLetterQueue, objectName);
    } else if (queueType.equals(QueueType.Dynamic)) {
      ManagedDynamicQueue dynamicQueue =
          new ManagedDynamicQueue(resourceMgr, (DynamicQueueConfig) queueConfig);
      return resourceMgr.registerMBean(dynamicQueue, objectName);
    } else if (queueType.equals(QueueType.Subscriber)) {
      ManagedSubscriber subscriber =
          new ManagedSubscriber(resourceMgr, (DurableSubscriberConfig) queueConfig);
      return resourceMgr.registerMBean(subscriber, objectName);
    } else if (queueType.equals(QueueType.TemporarySubscriber)) {
      ManagedTemporarySubscriber temporarySubscriber =
          new ManagedTemporarySubscriber(resourceMgr, (TemporarySubscriberConfig) queueConfig);
      return resourceMgr.registerMBean(temporarySubscriber, objectName);
    } else if (queueType.equals(QueueType.Temporary)) {
      ManagedTemporaryQueue temporaryQueue =
          new ManagedTemporaryQueue(resourceMgr, (TemporaryQueueConfig) queueConfig);
      return resourceMgr.registerMBean(temporaryQueue, objectName);
    } else {
      // Reached for any queue type not matched above, with the type included in the message.
      throw new Exception("Unsupported queue type:" + queueConfig.getQueueType());
    }
  }
}
