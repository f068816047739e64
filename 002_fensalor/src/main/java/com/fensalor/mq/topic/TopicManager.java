package com.fensalor.mq.topic;

import com.fensalor.mq.EnumType;
import com.fensalor.mq.config.resource.DurableSubscriberConfig;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.config.resource.TemplateQueueConfig;
import com.fensalor.mq.config.resource.TemporaryPublisherConfig;
import com.fensalor.mq.config.resource.TopicConfig;
import com.fensalor.mq.config.resource.TopicType;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.queue.DestinationException;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.resource.ManagedDestinationMBean;
import com.fensalor.mq.resource.ManagedSubscriber;
import com.fensalor.mq.resource.ManagedTemplateQueue;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.resource.ResourceManagerAdaptor;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.store.MQStoreManager;
import com.fensalor.mq.store.MessageStore;
import com.fensalor.mq.store.MessageStoreProvider;
import com.fensalor.util.Utils;
import com.fensalor.util.Uuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Manages all active Topics in the server.  Durable subscribers are also
 * tracked by the TopicManager.
 */
public class TopicManager extends ResourceManagerAdaptor<TopicConfig> implements TopicManagerMBean {
  private static final long serialVersionUID = -8583914029758267562L;
  private MQServer server;
  private ConcurrentMap<String, TopicBroker> topics;
  private ConcurrentMap<String, AtomicInteger> consumers;
  private Map<String, DurableSubscription> durables;
  private ReentrantLock durableLock;
  private final Object lock4Tempporary = new Object();

  /**
   * Creates a TopicManager with the specified server.
   *
   * @param server the server that owns this TopicManager.
   */
  public TopicManager(MQServer server) {
    super("TopicManager");
    // Checked only when assertions are enabled: a server must not already have a topic manager.
    assert (server.getTopicManager() == null);
    this.server = server;
    topics = new ConcurrentHashMap<String, TopicBroker>();
    consumers = new ConcurrentHashMap<String, AtomicInteger>();
    durables = new ConcurrentHashMap<String, DurableSubscription>();
    durableLock = new ReentrantLock();
  }

  /**
   * Nothing to start.
   *
   * @throws Exception if an error occurs starting the service.
   */
  @Override
  public void startService() throws Exception {
    // Do nothing.
  }

  /**
   * Stops this TopicManager, and all topics that are currently being tracked.
   */
  @Override
  public void stopService() {
    // A topic that fails to stop is logged at debug level and the other topics are still stopped.
    // The topics stay in the map.
    Iterator<TopicBroker> topicIter = topics.values().iterator();
    while (topicIter.hasNext()) {
      TopicBroker topic = topicIter.next();
      try {
        topic.stop();
      } catch (Exception e) {
        log.debug("Error occurred while stopping topic broker: " + topic.getTopicName());
      }
    }
  }

  /**
   * Creates a Topic.  This does not add the topic to the topic manager; the
   * topic must be added after initialization is complete.
   *
   * @param topicName the name of the topic to create.
   * @return the new topic.
   * @throws MessageQueueException if the topic already exists.
   */
  public TopicBroker createTopicBroker(String topicName, MessageStoreProvider provider) throws MessageQueueException {
    // The broker returned here is not put into topics; the caller must pass it to addTopicBroker.
    // The second containsKey check only catches a topic added while the store was being created,
    // and addTopicBroker is still the step that decides duplicates.
    if (!topics.containsKey(topicName)) {
      // Create the message store.
      MessageStore store = null;
      // A null provider falls back to the server's own store with the category "topic". A given
      // provider is keyed by the router name of the MQServer singleton rather than the server
      // passed in.
      if (provider == null) {
        store = server.createMessageStore("topic", topicName);
      } else store = provider.createMessageStore(MQServer.getInstance().getRouterName(), "topic", topicName);

      TopicBroker topic = new TopicBroker(server, topicName, store);
      if (!topics.containsKey(topicName)) {
        return topic;
      }
    }

    throw new MessageQueueException("Topic already exists: " + topicName);
  }

  public TopicBroker createTopicBroker(String topicName, String storeProviderName) throws MessageQueueException {
    if (!topics.containsKey(topicName)) {
      // Create the message store.
      MessageStore store = null;
      MQStoreManager storeMgr = MQStoreManager.getInstance();
      MessageStoreProvider storeProvider = (MessageStoreProvider)
                                           storeMgr.getStoreProvider(storeProviderName);
      // An unknown provider name fails here, before any store or broker is created.
      if (storeProvider == null)
        throw new MessageQueueException("MessageStoreProvider:" + storeProviderName + " not found");

      // The store category here is "T", not "topic" as in the other overload, so stores made by
      // the two overloads are keyed differently for the same topic name.
      store = storeProvider.createMessageStore(server.getRouterName(), "T", topicName);

      TopicBroker topic = new TopicBroker(server, topicName, store);

      if (!topics.containsKey(topicName)) {
        return topic;
      }
    }
    throw new MessageQueueException("Topic already exists: " + topicName);
  }

  private String createTemporaryTopicName() {
    return "tmp$topic$" + server.getNumberGenerator().nextInt(Integer.MAX_VALUE);
  }

  public TopicBroker createTemporaryBroker(Uuid uuid) throws MessageQueueException {
    String temporaryName;
    for (; ; ) {
      // A random number below Integer.MAX_VALUE plus the Uuid gives a name such as
      // "tmp$topic$12345$" followed by the uuid text. The loop draws again until the name is not
      // already in topics. A clash that happens after the check is still caught by the check
      // inside the locked overload.
      temporaryName = createTemporaryTopicName() + "$" + uuid.toString();
      if (!topics.containsKey(temporaryName)) {
        return createTemporaryBroker(temporaryName, server.getDefaultTempTemplateQueueName());
      }
    }
  }

  private TopicBroker createManagedTemporaryTopic(String name, TemplateQueueConfig config) {
    TemporaryPublisherConfig regConfig = new TemporaryPublisherConfig(name, config);
    ManagedTemporaryPublisher mtp = new ManagedTemporaryPublisher(ResourceManager.getInstance(), regConfig);
    getMQMicroContainer().registerMBean(mtp, regConfig.getObjectName());
    getMQMicroContainer().startMBean(regConfig.getObjectName());
    return mtp.getTopicBroker();
  }
  
  /**
   * Creates a temporary topic, registers its MBean and adds it to the topic manager.
   *
   * @param name the name of the topic to create.
   * @param templateQueueName the name of the template queue whose config is used.
   * @return the new topic.
   * @throws MessageQueueException if the topic already exists.
   */
  public TopicBroker createTemporaryBroker(String name, String templateQueueName) throws MessageQueueException {
    // The lock makes the duplicate-name check and the put into topics one step, so two temporary
    // topics with the same name cannot both be created. It does not guard the non-temporary paths,
    // which go through putIfAbsent.
    synchronized (lock4Tempporary) {
      //Check whether the topic is conflicted
      if (topics.containsKey(name)) {
        throw new MessageQueueException("the temporary topic name " + name + "  is duplicate.");
      }
      TopicBroker broker = createManagedTemporaryTopic(name,
          server.getTemplateQueueManager().getQueue(templateQueueName).getConfig());
      topics.put(name, broker);
      return broker;
    }
  }

  /**
   * Adds a topic to the topic manager.
   *
   * @param topic topic to add.
   * @throws MessageQueueException if a topic with the same name already exists.
   */
  public void addTopicBroker(TopicBroker topic) throws MessageQueueException {
    String topicName = topic.getTopicName();
    // Ensure that no other topic exists with the same name.
    if (topics.putIfAbsent(topicName, topic) != null) {
      throw new MessageQueueException("Topic already exists: " + topicName);
    }
  }

  /**
   * Removes a topic from the topic manager.
   *
   * @param topic the topic to remove.
   */
  public void removeTopicBroker(TopicBroker topic) {
    // Remove the topic from the topic manager.
    topics.remove(topic.getTopicName(), topic);
  }

  /**
   * Removes a temporary topic's MBean and removes the topic from the topic manager.
   *
   * @param topic the topic to remove.
   */
  public void removeTemporaryTopicBroker(TopicBroker topic) {
    // Remove the topic from the topic manager.
    TemporaryPublisherConfig config = new TemporaryPublisherConfig(topic.getTopicName());
    this.getMQMicroContainer().removeMBean(config.getObjectName());
    // The two-argument remove deletes the entry only while the name still maps to this broker, so
    // a different broker registered later under the same name is not dropped.
    topics.remove(topic.getTopicName(), topic);
  }


  /**
   * Returns a topic with the specified topic name.
   *
   * @param topicName the name of the topic to get.
   * @return the topic with the specified name.
   * @throws MessageQueueException if the topic does not exist.
   */
  public TopicBroker getTopicBroker(String topicName) throws MessageQueueException {
    TopicBroker topic = topics.get(topicName);
    if (null == topic) {
      throw new DestinationException("Topic not found: " + topicName);
    } else {
      return topic;
    }
  }

  /**
   * Matches topics against a '|' separated pattern list; parts starting with '^' exclude matches.
   *
   * @param pattern String the topic pattern
   * @return the matching topics, possibly empty
   */
  public List<TopicBroker> matchTopicBrokers(String pattern) {
    // Each '|' separated part is trimmed. Plain parts add matches and parts starting with '^' add
    // exclusions, and the exclusions are removed only after all parts are read, so order does not
    // matter. For example, "a.* | ^a.b" returns every match of a.* except a.b.
    String[] parts = pattern.split("\\|");
    List<TopicBroker> results = Utils.newList();
    List<TopicBroker> nots = Utils.newList();

    for (int i = 0; i < parts.length; i++) {
      String part = parts[i].trim();
      if (!part.startsWith("^")) {
        getMatches(part, results);
      } else getMatches(part.substring(1), nots);
    }
    results.removeAll(nots);
    return results;
  }

  private void getMatches(String pattern, List<TopicBroker> brokers) {
    // Empty parts, such as the one between "||", match nothing.
    if (pattern.length() == 0) return;

    // Without '*', the pattern is an exact name lookup. With '*', every registered topic is tested
    // against the hierarchy matcher. The contains checks keep a broker from appearing twice when
    // several parts match it.
    if (pattern.indexOf('*') == -1) {
      Object obj = topics.get(pattern);
      if (obj != null)
      if (!brokers.contains((TopicBroker) obj)) brokers.add((TopicBroker) obj);
    } else {
      TopicHierarchyMatcher matcher = new TopicHierarchyMatcher(pattern);
      for (TopicBroker broker : topics.values()) {
        String topicName = broker.getTopicName();
        if (!brokers.contains(broker) && matcher.matches(topicName))
          brokers.add(broker);
      }
    }
  }


  public void addTopicConsumer(String name) {
    AtomicInteger consumer = consumers.get(name);
    if (consumer == null) {
      AtomicInteger newConsumer = new AtomicInteger();
      // putIfAbsent settles a race between two threads adding the first consumer for the same
      // name: the thread that loses gets back the counter the other one stored, so both increments
      // land on one AtomicInteger and none is lost.
      consumer = consumers.putIfAbsent(name, newConsumer);
      if (consumer == null) {
        consumer = newConsumer;
      }
    }
    consumer.incrementAndGet();
  }

  public void removeTopicConsumer(String name) {
    AtomicInteger consumer = consumers.get(name);
    if (consumer != null) {
      // The entry is removed only when the count reaches zero, and only if it still maps to this
      // exact counter, so a counter that another thread just put in under the same name is left
      // alone. A name that was never added is ignored.
      if (consumer.decrementAndGet() == 0) {
        consumers.remove(name, consumer);
      }
    }
  }

  public int getTopicConsumers(String name) {
    AtomicInteger consumer = consumers.get(name);
    return consumer == null ? 0 : consumer.get();
  }

  /**
   * Subscribe to a durable subscription.
   * @param durableName durable subscriber name
   * @param clientID client id
   * @param filter message selector for messages that are consumed
   * @return the durable subscription
   * @throws MessageQueueException
   */
  public DurableSubscription subscribe(String durableName, String clientID, String templateQueueName, List<TopicBroker> brokers, String topicPattern, String filter)
      throws MessageQueueException {
    // All work on the durables map, and every subscribe and unsubscribe sequence, holds
    // durableLock, so only one subscription change runs at a time even though the map is
    // concurrent.
    durableLock.lock();

    try {
      String name = DurableSubscriberConfig.makeSubscriptionName(durableName, clientID);
      DurableSubscription subscription = durables.get(name);

      // A null template name means the server's default template queue.
      if (templateQueueName == null) templateQueueName = server.getDefaultTemplateQueueName();

      if (subscription == null) {
        try {
          subscription = createAndStartDurableSubscriber(durableName, clientID, templateQueueName, brokers, topicPattern, filter);
        } catch (Exception e) {
          throw new MessageQueueException(e);
        }
      } else {
        // An existing subscription is kept as it is unless its topic pattern or selector changed.
        // In that case its queue is deleted and rebuilt, so messages already held for the old
        // pattern or selector are dropped.
        if (!DurableSubscription.eq(topicPattern, subscription.getTopicPattern()) || !DurableSubscription.eq(filter, subscription.getMessageSelector())) {
          ManagedSubscriber<DurableSubscriberConfig> managedSubscriber = getManagedSubscriber(name);
          if (managedSubscriber == null || !(managedSubscriber instanceof ManagedSubscriber))
            throw new MessageQueueException("Subscriber did not registered while running!");

          //Stop the subscriber
          managedSubscriber.stop();
          //Delete previous queue
          subscription.getDurableQueue().delete();
          //Update the config
          DurableSubscriberConfig config = managedSubscriber.getConfig();
          config.setMessageSelector(filter);
          config.setTopicPattern(topicPattern);

          subscription.setBrokers(null);
          try {
            managedSubscriber.updateConfig();
          } catch (Exception e) {
            throw new MessageQueueException("config update failed!", e);
          }

          //Start with the new config
          try {
            managedSubscriber.start();
          } catch (Exception e) {
            throw new MessageQueueException("Exception occured while restarting!", e);
          }

          // Dispatch targets are added only for the brokers passed in on this call, which is the
          // same list the subscriber is then given.
          for (TopicBroker broker : brokers) {
            ManagedTopic<TopicConfig> managedTopic = getManagedTopic(broker.getTopicName());
            try {
              managedTopic.addDispatchTarget(subscription.getDestinationName(), ResourceType.Queue.toString());
            } catch (Exception e) {
              throw new MessageQueueException(e);
            }
          }

          managedSubscriber.getSubscriber().setBrokers(brokers);
        }
      }
      return subscription;
    } finally {
      durableLock.unlock();
    }
  }

  /**
   * Creates and starts a durable subscriber
   *
   * @param durableName durable name
   * @param clientID client id
   * @param selector message selector
   * @return the durable subscription
   * @throws Exception
   */
  protected DurableSubscription createAndStartDurableSubscriber(String durableName, String clientID, String templateQueueName,
                                                                List<TopicBroker> brokers, String topicPattern, String selector) throws Exception {
    DurableSubscriberConfig c = new DurableSubscriberConfig();
    ResourceManager resMgr = ResourceManager.getInstance();

    ManagedTemplateQueue m = null;
    try {
      m = server.getTemplateQueueManager().getQueue(templateQueueName);
    } catch (MessageQueueException e) {
      throw new MessageQueueException("template:" + templateQueueName + " not found!");
    }

    // A template lookup that returns null falls back to the server's default template queue. A
    // lookup that throws is reported as a missing template instead.
    if (m == null) m = server.getDefaultTemplateQueue();

    // The template fills the config first, and the durable-specific fields set next override it.
    // The subscription name is built from the durable name and client id.
    m.initQueueConfig(c);

    c.setDurableName(durableName);
    c.setName(DurableSubscriberConfig.makeSubscriptionName(durableName, clientID));
    c.setClientID(clientID);
    c.setTopicPattern(topicPattern);
    c.setMessageSelector(selector);

    resMgr.createResource(c);
    ManagedSubscriber<DurableSubscriberConfig> managedSubscriber = (ManagedSubscriber<DurableSubscriberConfig>) getMQMicroContainer().getManagedObject(c.getObjectName());
    try {
      managedSubscriber.start();
    } catch (Exception e) {
      // If start fails, the resource created just above is removed so no half-built subscriber
      // stays registered, and then the original exception is rethrown.
      resMgr.removeResource(c);
      throw e;
    }

    //activate this subscriber
    for (TopicBroker broker : brokers) {
      ManagedTopic<TopicConfig> managedTopic = getManagedTopic(broker.getTopicName());
      managedTopic.addDispatchTarget(c.getName(), ResourceType.Queue.toString());
    }

    managedSubscriber.getSubscriber().setBrokers(brokers);

    return managedSubscriber.getSubscriber();
  }

  /**
   * Unsubscribes from the specified durable subscription.
   *
   * @param durableName durable subscriber name
   * @param clientID client id
   * @throws MessageQueueException if the subscription is not found
   */
  public void unsubscribe(String durableName, String clientID) throws MessageQueueException {

    durableLock.lock();
    try {
      String subscriptionName = DurableSubscriberConfig.makeSubscriptionName(durableName, clientID);
      DurableSubscription subscription = durables.get(subscriptionName);

      if (subscription == null) {
        throw new MessageQueueException("Durable subscriber not found: " + durableName);
      }

      ManagedSubscriber<DurableSubscriberConfig> managedSubscriber = getManagedSubscriber(subscriptionName);
      if (managedSubscriber == null || !(managedSubscriber instanceof ManagedSubscriber))
        throw new MessageQueueException("Subscriber did not registered while running!");

      DurableSubscriberConfig config = managedSubscriber.getConfig();
      try {
        // Only the managed subscriber is removed here. This method does not touch the durables
        // map; removeDurableSubscriber does that.
        managedSubscriber.remove();
      } catch (Exception e) {
        throw new MessageQueueException("subscriber:[" + config.getName() + "] removing failed!", e);
      }

    } finally {
      durableLock.unlock();
    }
  }

  public void removeDurableSubscriber(DurableSubscription subscription) {
    durableLock.lock();

    try {
      durables.remove(subscription.getSubscriptionName());
    } finally {
      durableLock.unlock();
    }
  }

  public void addDurableSubscriber(DurableSubscription subscription) {
    durableLock.lock();

    try {
      durables.put(subscription.getSubscriptionName(), subscription);
    } finally {
      durableLock.unlock();
    }
  }

  private ManagedSubscriber<DurableSubscriberConfig> getManagedSubscriber(String name) {
    ResourceManager mgr = ResourceManager.getInstance();
    DurableSubscriberConfig config = new DurableSubscriberConfig(name);

    return (ManagedSubscriber<DurableSubscriberConfig>) mgr.getMQMicroContainer().getMBeanInterface(config.getObjectName(), ManagedDestinationMBean.class);
  }

  private ManagedTopic<TopicConfig> getManagedTopic(String name) {
    ResourceManager mgr = ResourceManager.getInstance();
    ObjectName objName = getTopic(name);

    return (ManagedTopic<TopicConfig>) mgr.getMQMicroContainer().getManagedObject(objName);
  }
    
  public void stopDurableSubscriptions(String topicName) throws MessageQueueException {

    durableLock.lock();
    try {
      // A failure on one subscription is logged and the loop goes on, so one bad subscription does
      // not stop the others from being handled.
      for (DurableSubscription subscription : durables.values()) {
        if (subscription.isTopicSubscribed(topicName)) {
          try {
	    subscription.stopTopic(topicName);
          } catch (Exception e) {
            log.error("Unable to stop durable subscription", e);
          }
        }
      }
    } finally {
      durableLock.unlock();
    }
  }

  /**
   * Clears existing durable subscriptions for the topic being destroyed.
   */
  public void removeDurableSubscriptions(String topicName) throws MessageQueueException {

    durableLock.lock();
    try {
      for (DurableSubscription subscription : durables.values()) {
        if (subscription.isTopicSubscribed(topicName)) {
          try {
            subscription.deleteTopic(topicName);
          } catch (Exception e) {
            log.error("Unable to remove durable subscription", e);
          }
        }
      }
    } finally {
      durableLock.unlock();
    }
  }


  /**
   * Get a durable subscription by name.
   * @param subscriptionName durable subscription name
   * @return durable subscription object
   * @throws MessageQueueException
   */
  public DurableSubscription getSubscribe(String subscriptionName) throws MessageQueueException {
    durableLock.lock();

    try {
      return durables.get(subscriptionName);
    } finally {
      durableLock.unlock();
    }
  }

  public boolean contains(String topicName) {
    return topics.containsKey(topicName);
  }

  protected ObjectName getObjectName(MBeanServer mbs, ObjectName name) throws Exception {
    return (TopicManagerMBean.OBJECT_NAME);
  }

  public ObjectName[] getTopics() {
    Set set = MBeanUtils.queryResourceObjectName(ResourceType.Topic, null, null, getMBeanServer());

    return (ObjectName[]) set.toArray(new ObjectName[set.size()]);
  }

  public ObjectName getTopic(String name) {
    Set set = MBeanUtils.queryResourceObjectName(ResourceType.Topic, null, name, getMBeanServer());
    // If several MBeans match the name, the first element of the set is returned, and a set has no
    // fixed order. When none match, the result is null, and getManagedTopic then looks up a null
    // name.
    return set.size() > 0 ? ((ObjectName[]) set.toArray(new ObjectName[set.size()]))[0] : null;
  }

  public boolean isDurableSubscriberExist(String durableName, String clientID) {
    String subscriptionName = DurableSubscriberConfig.makeSubscriptionName(durableName, clientID);
    durableLock.lock();

    try {
      return durables.containsKey(subscriptionName);
    } finally {
      durableLock.unlock();
    }
  }

  public List<TopicConfig> getConfigs(boolean isSystem) {
    Collection<ResourceConfig> configs = getResources().get(ResourceType.Topic).values();

    List<TopicConfig> newConfigs = new ArrayList<TopicConfig>();
    for (ResourceConfig config : configs) {
      TopicConfig qc = (TopicConfig) config;
      // isSystem picks either the system topics or the non-system topics, never both.
      if (MBeanUtils.isSystemResource(config.getName()) == isSystem) {
        newConfigs.add(qc);
      }
    }

    return newConfigs;
  }

  public TopicConfig getConfig(String name) {
    Map<String, ResourceConfig> topicConfigs = getResources().get(ResourceType.Topic);
    for (ResourceConfig rc : topicConfigs.values()) {
      TopicConfig tc = (TopicConfig) rc;
      // Names are compared exactly. The result is null when no topic config has the name.
      if (rc.getName().equals(name)) {
        return tc;
      }
    }

    return null;
  }

  public TopicType getTopicType() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ResourceType getResourceType() {
    return ResourceType.Topic;
  }

  @Override
  public EnumType getSubType() {
    return null;
  }
}
