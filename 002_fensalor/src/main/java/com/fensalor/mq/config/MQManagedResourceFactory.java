/*
 * Routes a resource config to a per-type factory. The queue and topic factories are created
 * directly, while the connection factory one is loaded by class name through reflection.
 * registerMBean picks the factory by the config's type and delegates to it.
 */
package com.fensalor.mq.config;

import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.server.MQRegistry;

import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectInstance;

/**
 * 资源对象工厂类型
 * 主要用于根据资源的配置动态创建资源对象.
 */
public class MQManagedResourceFactory extends ManagedResourceFactory {
  
  private final Map<ResourceType, ManagedResourceFactory> fcs = new HashMap<ResourceType, ManagedResourceFactory>();

  /**
   * Loaded reflectively and constructed through its public ResourceManager constructor.
   */
  private final static String JMS_MANAGEDRESOURCE_FACTORY = "com.fensalor.jms.server.JMSManagedResourceFactory";

  /**
   * 构造MQ资源工厂类型.
   *
   * @param resourceMgr 资源管理器
   */
  public MQManagedResourceFactory(ResourceManager resourceMgr) {
    super(resourceMgr);
    try {
      ManagedResourceFactory jmsMrFactory =
          (ManagedResourceFactory) Class.forName(JMS_MANAGEDRESOURCE_FACTORY).getConstructor(
              ResourceManager.class).newInstance(resourceMgr);
      fcs.put(ResourceType.ConnectionFactory, jmsMrFactory);
    } catch (Exception e) {
      this.log.error("Failed to init jms connection factory.", e);
    }
    fcs.put(ResourceType.Queue, new QueueManagedResourceFactory(resourceMgr));
    fcs.put(ResourceType.Topic, new TopicManagedResourceFactory(resourceMgr));
  }

  /**
   * 动态根据配置创建并注册资源对象对应的MBean.
   * 
   * @param config 指定的资源对象配置
   * @throws Exception
   */
  public ObjectInstance registerMBean(ResourceConfig config) throws Exception {
    @SuppressWarnings("unused")
    MQRegistry registry = MQRegistry.getInstance();
    ResourceType type = config.getType();
    // The three supported types delegate identically to the factory stored for that type; any
    // other type throws.
    if (type.equals(ResourceType.ConnectionFactory)) {
      return fcs.get(type).registerMBean(config);
    } else if (type.equals(ResourceType.Queue)) {
      return fcs.get(type).registerMBean(config);
    } else if (type.equals(ResourceType.Topic)) {
      return fcs.get(type).registerMBean(config);
    } else {
      throw new Exception("Unsupported resource config type:" + type);
    }
  }
}
