/*
 * Builds a ManagedPublisher or ManagedTemporaryPublisher from a topic config and registers it
 * under the config's object name; other topic types and non-topic configs throw.
 */
package com.fensalor.mq.config;

import com.fensalor.mq.config.resource.PublisherConfig;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.TemporaryPublisherConfig;
import com.fensalor.mq.config.resource.TopicConfig;
import com.fensalor.mq.config.resource.TopicType;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.topic.ManagedPublisher;
import com.fensalor.mq.topic.ManagedTemporaryPublisher;
import com.fensalor.mq.topic.ManagedTopic;

import javax.management.ObjectInstance;

/**
 * Topic类型的资源对象工厂类.
 */
public class TopicManagedResourceFactory extends ManagedResourceFactory {

  /**
   * Topic类型资源工厂类的构造函数.
   *
   * @param resourceMgr 资源管理器
   */
  public TopicManagedResourceFactory(ResourceManager resourceMgr) {
    super(resourceMgr);
  }

  public ObjectInstance registerMBean(ResourceConfig config) throws Exception {
    if (!(config instanceof TopicConfig)) {
      throw new Exception("The config is not a topic config.");
    }
    TopicConfig topicConfig = (TopicConfig) config;
    // Each branch only assigns the topic, so the single registration at the end covers both types.
    ManagedTopic topic;
    TopicType topicType = topicConfig.getTopicType();
    if (topicType.equals(TopicType.Publisher)) {
      // The cast assumes the Publisher type is reported only by a PublisherConfig.
      topic = new ManagedPublisher(resourceMgr, (PublisherConfig) topicConfig);
    } else if (topicType.equals(TopicType.TemporaryPublisher)) {
      topic =
          new ManagedTemporaryPublisher(resourceMgr, (TemporaryPublisherConfig) topicConfig);
    } else {
      // Unlike the non-topic case, an unknown type raises IllegalArgumentException rather than a
      // plain Exception.
      throw new IllegalArgumentException("unknown TopicType "
          + topicConfig.getTopicType());
    }
    return resourceMgr.registerMBean(topic, topicConfig.getObjectName());
  }
}
