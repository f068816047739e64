package com.fensalor.mq.topic;

import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.TopicType;
import com.fensalor.mq.routing.TopicRegistry;
import com.fensalor.mq.server.MQServer;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The components, registries, for maintaining the topics. There are two kinds of topics so far: Publisher and temporary
 * publisher for Publish/Subscriber model.
 */
public class TopicRepository {

  private final Map<TopicType, TopicRegistry> registries;
  private final MQServer server;

  public TopicRepository(MQServer server, TopicManager topicManager) {
    this.registries = new ConcurrentHashMap<TopicType, TopicRegistry>();
    this.server = server;
    //add the build-in instances for Publish/Subscriber
    addRegistry(new PublisherManager(topicManager));
    addRegistry(new TemporaryPublisherManager(topicManager));
  }

  /**
   * add a new register.
   *
   * @param registry the TopicRegistry
   * @throws IllegalArgumentException if the TopicType has been registered
   */
  private void addRegistry(TopicRegistry registry) {
    // Each TopicType may be registered once. A second registry of the same type throws instead of
    // replacing the first.
    if (registries.containsKey(registry.getTopicType())) {
      throw new IllegalArgumentException("unable to register TopicRegistry due to TopicType " + registry.getTopicType() + " exists");
    }
    registries.put(registry.getTopicType(), registry);
  }

  public TopicRegistry getTopicRegistry(QueueType type) {
    return registries.get(type);
  }

  public Collection<TopicRegistry> getTopicRegistry() {
    // This is a live view of the map's values, not a copy.
    return registries.values();
  }

}
