/*
 * Base for factories that turn a resource config into a managed object registered as an MBean
 * through the shared ResourceManager; every subclass logs under the same logger name.
 */
package com.fensalor.mq.config;

import com.fensalor.logging.Logger;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.resource.ResourceManager;

import javax.management.ObjectInstance;

/**
 * 资源对象工厂类.
 */
public abstract class ManagedResourceFactory {

  protected final ResourceManager resourceMgr;
  protected final Logger log;

  /**
   * 资源工厂类的构造函数.
   *
   * @param resourceMgr 资源管理器
   */
  protected ManagedResourceFactory(ResourceManager resourceMgr) {
    this.resourceMgr = resourceMgr;
    log = Logger.getLogger("AMQ.ManagedResource.Factory");
  }

  /**
   * 动态根据配置创建并注册资源对象对应的MBean.
   * 
   * @param config 指定的资源对象配置
   * @throws Exception
   */
  public abstract  ObjectInstance registerMBean(ResourceConfig config) throws Exception;
}
