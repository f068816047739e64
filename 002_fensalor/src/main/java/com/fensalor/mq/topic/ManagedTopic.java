/*
 * Wraps a TopicBroker, which owns a LocalQueue and its DispatchList, as a managed destination that
 * is configured from a TopicConfig. startService starts the subscriber MBeans named in the config
 * and creates the broker through the TopicManager if none exists yet. It then applies the queue
 * settings and subscriber dispatch targets, registers and starts the broker, and binds a
 * DestinationRef under the JNDI name. stopService undoes the binding and the registration but
 * keeps the broker; only removeService deletes and clears it. Statistics are copied from the
 * broker's MessageStats into a CompositeData whose item order follows statItemNames.
 */
package com.fensalor.mq.topic;

import com.fensalor.mq.config.resource.DispatchTargetConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.config.resource.SubscriberConfig;
import com.fensalor.mq.config.resource.SubscribersConfig;
import com.fensalor.mq.config.resource.TopicConfig;
import com.fensalor.mq.config.resource.TopicType;
import com.fensalor.mq.dispatch.DispatchItem;
import com.fensalor.mq.dispatch.DispatchList;
import com.fensalor.mq.dispatch.DispatchPolicy;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.queue.DestinationRef;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.policy.DeadLetterStrategy;
import com.fensalor.mq.queue.policy.DefaultDeadLetterStategy;
import com.fensalor.mq.queue.policy.EQPolicyFactory;
import com.fensalor.mq.resource.DefaultDeadLetterQueueCallback;
import com.fensalor.mq.resource.ManagedDestination;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MessageStats;
import com.fensalor.mq.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Provides core functionality for managing topics.
 * 
 */
public abstract class ManagedTopic<T extends TopicConfig> extends ManagedDestination<T>
		implements ManagedTopicMBean<T> {
	/**
	 * Create a topic
	 * 
	 * @param resourceMgr
	 *            Resource manager
	 * @param config
	 *            Topic config
	 */
	public ManagedTopic(ResourceManager resourceMgr, T config) {
		// The topic type read from the config becomes the subtype string handed to
		// ManagedDestination.
		super(ResourceType.Topic.toString(), config.getTopicType().toString(),
				resourceMgr, config);
	}

	/**
	 * Create a topic
	 * 
	 * @param topicType
	 *            Topic type
	 * @param resourceMgr
	 *            Resource manager
	 * @param config
	 *            Topic config
	 */
	public ManagedTopic(TopicType topicType, ResourceManager resourceMgr,
			T config) {
		// The explicit type overrides the config's topic type for the superclass only;
		// getTopicType still reads the config.
		super(ResourceType.Topic.toString(), topicType.toString(), resourceMgr,
				config);
	}

	/**
	 * Get topic type
	 * 
	 * @return Topic type
	 */
	public TopicType getTopicType() {
		return ((TopicConfig) config).getTopicType();
	}

	/**
	 * Get corresponding topic broker
	 * 
	 * @return Topic broker
	 */
	public TopicBroker getTopicBroker() {
		return broker;
	}

	/**
	 * @see ManagedTopicMBean#getStats()
	 */
	public Stats getStats() {
		return broker.getStats();
	}

	/**
	 * @see ManagedDestination#startService()
	 */
	protected void startService() throws Exception {
		TopicManager topicMgr = server.getTopicManager();
		String tn = getName();
		// Subscriber MBeans are started before the broker is wired, so the destinations that
		// initSubscribers later resolves have already been through startMBean.
		startSubscribers(((TopicConfig) config).getSubsConfig());
		DestinationRef queue = new DestinationRef(tn, true);

		if (server != null) {
			// stopService leaves the broker set, so a restart reuses it; only removeService nulls
			// it, after which a fresh broker is created here.
			if (broker == null) {
				// An empty provider name falls back to the server default, and that default is
				// stored so later restarts use the same provider.
				if (StringUtils.isEmpty(getStoreProviderName())) {
					log.warning("MessageStoreProvider not assigned,use Server default "
							+ server.getDefaultStoreProviderName());
					setStoreProviderName(server.getDefaultStoreProviderName());
				}
				broker = topicMgr.createTopicBroker(tn, getStoreProviderName());
			}
			// Queue settings and dispatch targets are applied before the broker is registered with
			// the manager and started.
			initLocalQueueConfig(server, broker.getLocalQueue());
			initSubscribers(broker, ((TopicConfig) config).getSubsConfig());
			topicMgr.addTopicBroker(broker);
			broker.start();
		}

		// Config is written back only for durable topics; the flag is cleared either way, so a
		// non-durable change is not written on a later stop.
		if (isModified && isDurable()) {
			resourceMgr.resourceUpdated(config);
		}
		isModified = false;

		// Bind
		boundName = getJndiName();
		// The bound name is kept so stopService knows what to unbind.
		resourceMgr.bind(boundName, queue);
	}

	/**
	 * A non-null topic-level flag overrides the server setting, and it brings its own weight. For
	 * example, if the topic flag is null, the server's flag and weight are used. If the topic flag
	 * is false, priority is disabled with the topic's weight even when the server enables it.
	 */
	private void initDynamicPriorityConfig(MQServer server, MessageQueue queue) {
		boolean global = server.isDynamicPriority();
		int globalLimit = server.getDynamicPriorityWeight();
		Boolean local = ((TopicConfig) getConfig()).isDynamicPriority();
		if (local != null) {
			queue.setDynamicPriority(local);
			queue.setDynamicPriorityWeight(((TopicConfig) getConfig())
					.getDynamicPriorityWeight());
		} else {
			queue.setDynamicPriority(global);
			queue.setDynamicPriorityWeight(globalLimit);
		}
	}

	/**
	 * @see ManagedDestination#stopService()
	 */
	protected void stopService() throws Exception {
		MQServer server = MQServer.getInstance();

		// Unbind
		if (boundName != null) {
			try {
				InitialContext ctx = new InitialContext();
				ctx.unbind(boundName);
			} catch (NameNotFoundException e) {
			} catch (NamingException e) {
				log.error("Unbind topic failed", e);
			} finally {
				boundName = null;
			}
		}

		// The broker is deregistered and stopped but kept, so startService can restart the same
		// instance.
		if (server != null && broker != null) {
			TopicManager topicMgr = server.getTopicManager();
			topicMgr.removeTopicBroker(broker);
			broker.stop();
		}

		if (isModified && isDurable())
			resourceMgr.resourceUpdated(config);
		isModified = false;
	}

	/**
	 * @see ManagedDestination#removeService()
	 */
	public synchronized void removeService() throws Exception {
		MQServer server = MQServer.getInstance();
		stop();
		if (server != null && broker != null) {
			try {
				// The field is nulled in finally even if delete throws, so the next startService
				// builds a new broker.
				broker.delete();
			} finally {
				broker = null;
			}
		}

		// Delete from mbean server
		if (getMQMicroContainer().isRegistered(getObjectName()))
			getMQMicroContainer().unregisterMBean(getObjectName());

		// Delete from metadata
		if (((TopicConfig) config).isDurable()) {
			// Only durable topics have persisted config to remove.
			resourceMgr.resourceRemoved(config);
		}
		isModified = false;
	}

	/**
	 * Get the name of the dead letter queue of the local queue
	 */
	public String getDeadLetterQueue() {
		return broker.getLocalQueue().getDeadLetterQueue().getQueueName();
	}

	// Message statistics

	private static final String[] statItemNames = { "MessageCount",
			"ExpiredMessageCount", "MessageReceivedCount",
			"MessageDeliveredCount", "MessageRedeliveryCount",
			"MessageWaitCount", "MinMessageWaitTime", "MaxMessageWaitTime",
			"TotalMessageWaitTime", "CurrentPendingMessageCount",
			"MaxPendingMessageCount" };
	/**
	 * Each name in statItemNames becomes one LONG item and doubles as its description;
	 * getStatsData fills values in this same order.
	 */
	private static final CompositeType statCompositeType;
	static {
		try {
			OpenType[] types = new OpenType[statItemNames.length];
			for (int i = 0; i < types.length; i++)
				types[i] = SimpleType.LONG;
			statCompositeType = new CompositeType("MessageStats",
					"Message statistics", statItemNames, statItemNames, types);
		} catch (OpenDataException e) {
			// Failing to build the type makes the class fail to load instead of leaving a null
			// type.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Get message statistics of the topic broker
	 */
	public CompositeData getStatsData() {
		return getStatsData(broker.getStats());
	}

	// ----------------------------------------------------------------------
	// Protected methods
	// ----------------------------------------------------------------------

	/**
	 * Start all subscribers of topic
	 * 
	 * @param config
	 *            Subscribers config
	 * @throws Exception
	 *             Start subscribers failed
	 */
	protected void startSubscribers(SubscribersConfig config) throws Exception {
		// A null subscribers config means there is nothing to start.
		if (config == null)
			return;

		MBeanServer mbs = getMBeanServer();
		for (SubscriberConfig subsConfig : config.getSubscribers()) {
			String subsName = subsConfig.getSubName();
			Set<ObjectName> objName;
			// Subscriber types are compared with the Queue and Topic resource type strings; a type
			// matching neither is skipped. The whole set of matching object names is passed to
			// startMBean.
			if (subsConfig.getType().equals(ResourceType.Queue.toString())) {
				objName = MBeanUtils.queryResourceObjectName(ResourceType.Queue,
						null, subsName, mbs);
				resourceMgr.getMQMicroContainer().startMBean(objName);
			}
			if (subsConfig.getType().equals(ResourceType.Topic.toString())) {
				objName = MBeanUtils.queryResourceObjectName(ResourceType.Topic,
						null, subsName, mbs);
				resourceMgr.getMQMicroContainer().startMBean(objName);
			}
		}
	}

	/**
	 * Get message statistics
	 * 
	 * @param stats
	 *            Message statistics
	 * @return Composite data of message statistics
	 */
	protected CompositeData getStatsData(MessageStats stats) {
		Object[] items;
		// All values are read under the stats lock so they form one snapshot. Their positions must
		// line up with statItemNames, for example index 5 is the wait-time sample count and index
		// 10 the pending high-water mark.
		synchronized (stats.getLock()) {
			items = new Object[] {
					stats.getMessageCount().getCurrent(),
					stats.getExpiredMessageCount().getCount(),
					stats.getMessageReceivedCount().getCount(),
					stats.getMessageDeliveredCount().getCount(),
					stats.getMessageRedeliveryCount().getCount(),
					stats.getMessageWaitTime().getCount(),
					stats.getMessageWaitTime().getMinTime(),
					stats.getMessageWaitTime().getMaxTime(),
					stats.getMessageWaitTime().getTotalTime(),
					stats.getPendingMessageCount().getCurrent(),
					stats.getPendingMessageCount().getHighWaterMark(), };
		}
		try {
			return new CompositeDataSupport(statCompositeType, statItemNames,
					items);
		} catch (OpenDataException e) {
			// A mismatch between items and the composite type is rethrown unchecked, so callers
			// need no checked handling.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Init local queue information
	 * 
	 * @param server
	 *            Fensalor MQ server
	 * @param queue
	 *            Message queue
	 * @throws Exception
	 *             Set local queue config failed
	 */
	protected void initLocalQueueConfig(MQServer server, LocalQueue queue)
			throws Exception {
		// Set dynamic priority weight
		initDynamicPriorityConfig(server, queue);

		// Set cache size
		queue.setCacheSize(getCacheSize());

		// Set expiry check interval
		queue.setExpiryCheckInterval(getExpiryCheckInterval());

		// Set depth/volume/eq policy
		queue.setDepth(((TopicConfig) config).getDepth());
		// Shifting left by 10 multiplies the configured volume by 1024, for example 64 becomes
		// 65536 before reaching the queue.
		queue.setVolume(((TopicConfig) config).getVolume() << 10);
		queue.setEQPolicy(EQPolicyFactory.getInstance().createEQPolicy(
				((TopicConfig) config).getEQPolicyUri(), queue));

		// Set max message size/time to live
		queue.setMaxMessageSize(((TopicConfig) config).getMaxMessageSize());
		queue.setTimeToLive(((TopicConfig) config).getTimeToLive());

		// No dead letter queue and handle dead letter policy for dead letter
		// queue
		if (QueueType.DeadLetter.equals(((TopicConfig) config).getType())) {
			// A dead letter topic gets no dead letter callback or strategy of its own.
			return;
		}

		// Set dead letter callback and strategy
		String queueName = ((TopicConfig) config).getDeadLetterQueueName();
		// Dead messages are handed to the queue named in the config; the strategy is parsed from
		// the policy URI.
		queue.setDeadLetterQueueCallback(new DefaultDeadLetterQueueCallback(
				MQServer.getInstance(), queueName));
		DeadLetterStrategy strategy = new DefaultDeadLetterStategy();
		strategy.resolveURI(((TopicConfig) config).getDeadLetterPolicyURI());
		queue.setDeadLetterStrategy(strategy);
	}

	// ----------------------------------------------------------------------
	// Private methods
	// ----------------------------------------------------------------------

	/**
	 * Init subscribers
	 * 
	 * @param broker
	 *            Topic broker
	 * @param config
	 *            Subscribers config
	 * @throws MessageQueueException
	 *             A dispatch target could not be added
	 */
	private void initSubscribers(TopicBroker broker, SubscribersConfig config)
			throws MessageQueueException {
		String subname, type;
		// When config is null, the dispatch list keeps its current policy and targets.
		DispatchList dispatchList = broker.getLocalQueue().getDispatchList();
		if (config == null)
			return;

		// The policy is set before any target is added.
		dispatchList.setPolicy(DispatchPolicy.create(config.getPolicy()));
		TopicManager topicMgr = server.getTopicManager();
		for (SubscriberConfig obj : config.getSubscribers()) {
			subname = obj.getSubName();
			type = obj.getType();
			AMQDestination target = findTarget(subname, type);

			try {
				dispatchList.addTarget(target);
			} catch (MessageQueueException e) {
				// The failure is rethrown with the subscriber name in the message.
				throw new MessageQueueException("dispatch target: ["
						+ obj.getSubName() + "] not found!");
			}

			// Durable subscription targets are also given a reference back to this broker.
			if (target instanceof DurableSubscription)
				((DurableSubscription) target).addBroker(broker);
			topicMgr.addTopicConsumer(name);
		}
	}

	// ----------------------------------------------------------------------
	// Implements ManagedTopicMBean interface
	// ----------------------------------------------------------------------

	/**
	 * @see ManagedTopicMBean#getDispatchTargets()
	 */
	public List<DispatchTargetConfig> getDispatchTargets() {
		// Targets that are a MessageQueue are reported as Queue; every other target is reported as
		// Topic.
		List<DispatchTargetConfig> ret = new ArrayList<DispatchTargetConfig>();
		String type = null;
		for (DispatchItem item : broker.getDispatchList().getDispatchTargets()
				.values()) {
			if (item.getTarget() instanceof MessageQueue)
				type = ResourceType.Queue.toString();
			else
				type = ResourceType.Topic.toString();
			ret.add(new DispatchTargetConfig(type, item.getTargetName()));
		}
		return ret;
	}

	/**
	 * @see ManagedDestination#isDestinationManaged(
	 *      AMQDestination)
	 */
	public boolean isDestinationManaged(AMQDestination destination) {
		// This is an identity check against the broker instance.
		return destination == broker;
	}

	/**
	 * Remove subscriber
	 * 
	 * @param subName
	 *            Subscriber name
	 */
	public void removeSubscriber(String subName) {
		SubscriberConfig config = ((TopicConfig) this.config)
				.removeSubscriberConfig(subName);
		// A null result means no subscriber had that name, and nothing changes. Only the config is
		// edited here; the broker's dispatch list is left as is. isModified makes the next start
		// or stop persist it, and the notification carries the removed config as the old value.
		if (config != null) {
			isModified = true;
			sendAttributeChangeNotification("SubscribersConfig",
					"com.fensalor.mq.config.resource.SubscriberConfig", config,
					null);
		}
	}

	/**
	 * Get the topic broker as destination
	 */
	public AMQDestination getDestination() {
		return broker;
	}

	/**
	 * Add a dispatch target and record it in the subscribers config
	 */
	public void addDispatchTarget(String name, String type) throws Exception {
		List<SubscriberConfig> subList = ((TopicConfig) config)
				.getSubsConfig().getSubscribers();
		// The target is resolved before anything is changed, so an unknown name leaves both the
		// dispatch list and the config untouched.
		AMQDestination target = findTarget(name, type);
		if (target == null) {
			throw new MessageQueueException("target not found!");
		}

		broker.getDispatchList().addTarget(target);
		SubscriberConfig config = new SubscriberConfig();
		config.setSubName(name);
		config.setType(type);
		// The duplicate check relies on SubscriberConfig equality. The config is persisted only
		// when a new entry is added, while addTarget runs on every call.
		if (!subList.contains(config)) {
			subList.add(config);
			resourceMgr.resourceUpdated(this.config);
		}
	}

	/**
	 * Remove a dispatch target and its subscriber config
	 */
	public void removeDispatchTarget(String subname) throws Exception {
		DispatchList disp = broker.getDispatchList();
		// An unknown target returns silently.
		if (disp == null || !broker.getDispatchList().hasTarget(subname))
			return;

		disp.remove(subname);
		List<SubscriberConfig> subList = ((TopicConfig) config)
				.getSubsConfig().getSubscribers();
		// The first config entry with a matching name is removed and persisted. If none matches,
		// the target has still left the dispatch list but nothing is persisted.
		for (int i = 0; i != subList.size(); i++) {
			SubscriberConfig subConf = subList.get(i);
			if (subConf.getSubName().equals(subname)) {
				subList.remove(i);
				resourceMgr.resourceUpdated(config);
				return;
			}
		}
	}

	/**
	 * Set the dispatch policy
	 */
	public void setDispatchPolicy(int val) throws Exception {
		// An unchanged value returns early with no persist or notification. Only the config
		// changes here; the live dispatch list gets the policy when startService runs.
		int oldValue = ((TopicConfig) config).getSubsConfig().getPolicy();
		if (val == oldValue)
			return;

		((TopicConfig) config).getSubsConfig().setPolicy(val);
		resourceMgr.resourceUpdated(config);
		sendAttributeChangeNotification("DispatchPolicy", val, oldValue);
	}

	/**
	 * Get message statistics of the topic broker
	 */
	public MessageStats getMessageStats() {
		return broker.getStats();
	}

	/**
	 * Get used volume of the local queue
	 */
	public long getUsedVolume() {
		return broker.getLocalQueue().getUsedVolume();
	}

	/**
	 * Begin implements ManagedDestination
	 */
	protected LocalQueue getLocalQueue() {
		// Returns null before startService has created a broker or after removeService.
		if (broker != null)
			return broker.getLocalQueue();
		else
			return null;
	}

	public int getDispatchPolicy() throws Exception {
		return ((TopicConfig) config).getSubsConfig().getPolicy();
	}

	/**
	 * Get records count of the local queue
	 */
	public int getRecordsCount() {
		return broker.getLocalQueue().getRecordsCount();
	}

	// ----------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------

	/** Topic broker */
	protected TopicBroker broker;

	/** Bound name */
	private String boundName;
}
