/*
 * Base for topic registry MBeans that hold no topic state of their own: consumer counting, topic
 * lookup and durable-subscription calls are forwarded to one shared TopicManager, while the
 * resource type is fixed as Topic and the subtype comes from getTopicType.
 */
package com.fensalor.mq.topic;

import com.fensalor.mq.EnumType;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.config.resource.TopicConfig;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.resource.ResourceManagerAdaptor;

import javax.management.ObjectName;

public abstract class TopicManagerAdaptor<T extends TopicConfig> extends ResourceManagerAdaptor<T> implements TopicManagerMBean<T> {
  /**
   * Shared TopicManager that every delegating method below calls.
   */
  TopicManager topicMgr;

  public TopicManagerAdaptor(String name, TopicManager topicMgr) {
    super(name);

    this.topicMgr = topicMgr;
  }

  public void addTopicConsumer(String name) {
    topicMgr.addTopicConsumer(name);
  }

  @Override
  public ObjectName getTopic(String name) {
    return topicMgr.getTopic(name);
  }

  @Override
  public int getTopicConsumers(String name) {
    return topicMgr.getTopicConsumers(name);
  }

  @Override
  public ObjectName[] getTopics() {
    return topicMgr.getTopics();
  }

  public EnumType getSubType() {
    return getTopicType();
  }

  @Override
  public ResourceType getResourceType() {
    return ResourceType.Topic;
  }

  @Override
  public boolean isDurableSubscriberExist(String durableName, String clientID) {
    return topicMgr.isDurableSubscriberExist(durableName, clientID);
  }

  @Override
  public void removeDurableSubscriptions(String topicName) throws MessageQueueException {
    topicMgr.removeDurableSubscriptions(topicName);
  }

  /**
   * The count is kept per name; it drops the entry when it reaches zero and ignores names never
   * added.
   */
  public void removeTopicConsumer(String name) {
    topicMgr.removeTopicConsumer(name);
  }

  /**
   * Throws MessageQueueException when no subscription exists for this durableName and clientID
   * pair.
   */
  @Override
  public void unsubscribe(String durableName, String clientID) throws MessageQueueException {
    topicMgr.unsubscribe(durableName, clientID);
  }
}
