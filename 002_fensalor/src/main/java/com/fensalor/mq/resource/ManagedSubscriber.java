/*
 * Manages a durable topic subscription as a queue resource. Starting builds the
 * DurableSubscription from its config on first use, or hands the new config to the existing one.
 * It then applies the inherited queue settings to the subscription's durable queue and registers
 * it with the topic manager. Stopping unregisters and stops it, and removal also deletes it and
 * drops the durable config. The stats, volume, record count and topic getters read through the
 * subscription, so the resource must have been started.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.DurableSubscriberConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.server.MessageStats;
import com.fensalor.mq.topic.DurableSubscription;
import com.fensalor.mq.topic.TopicManager;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

public class ManagedSubscriber<T extends DurableSubscriberConfig> extends
		ManagedQueue<T> implements ManagedSubscriberMBean<T> {
	private DurableSubscription subscriber;

	/**
	 * Fetched once per instance, after the superclass constructor has set server.
	 */
	TopicManager mgr = server.getTopicManager();

	public ManagedSubscriber(ResourceManager resourceMgr, T config) {
		super(QueueType.Subscriber, resourceMgr, config);
	}

	@Override
	public String getDeadLetterQueue() {
		return subscriber.getDeadLetterQueue().getQueueName();
	}

	@Override
	public boolean isDestinationManaged(AMQDestination destination) {
		return subscriber == destination;
	}

	@Override
	public void removeService() throws Exception {
		// Here stop() runs before the subscription is deleted, and the MBean is unregistered
		// through the micro container.
		stop();
		if (subscriber != null)
			subscriber.delete();
		getMQMicroContainer().unregisterMBean(objectName());
		if (config.isDurable())
			resourceMgr.resourceRemoved(config);
		isModified = false;
		subscriber = null;
	}

	@Override
	public ObjectName getObjectName() {
		// The object name comes from the config, not from the inherited name.
		return config.getObjectName();
	}

	@Override
	public void startService() throws Exception {
		String durableName = config.getDurableName();
		String clientID = config.getClientID();
		String topicPattern = config.getTopicPattern();
		String messageSelector = config.getMessageSelector();

		if (server != null) {
			// On later starts only setConfig is called; the durable name, client ID, topic pattern
			// and selector are passed only when the subscription is first built.
			if (subscriber == null)
				subscriber = new DurableSubscription(server, durableName,
						clientID, topicPattern, messageSelector, config);
			else
				subscriber.setConfig(config);

			// The queue settings are applied to the durable queue before the subscription starts.
			initLocalQueueConfig(server, subscriber.getDurableQueue());
			subscriber.start();
			mgr.addDurableSubscriber(subscriber);
		}

		// As in the remote queue, a durable config is saved at start and a non-durable one at
		// stop.
		if (isModified && isDurable())
			resourceMgr.resourceUpdated(config);
		isModified = false;

	}

	@Override
	public void stopService() throws Exception {

		if (subscriber != null) {
			mgr.removeDurableSubscriber(subscriber);
			subscriber.stop();
		}
		if (isModified && !isDurable()) {
			resourceMgr.resourceUpdated(config);
			isModified = false;
		}
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public MessageStats getMessageStats() {
		return subscriber.getMessageStats();
	}

	public DurableSubscription getSubscriber() {
		return subscriber;
	}

	@Override
	public String getClientID() {
		return config.getClientID();
	}

	@Override
	public AMQDestination getDestination() {
		return subscriber;
	}

	@Override
	public CompositeData getStatsData() {
		return super.getStatsData(subscriber.getMessageStats());
	}

	@Override
	public String getDurableName() {
		return config.getDurableName();
	}

	@Override
	public String getMessageSelector() {
		return subscriber.getMessageSelector();
	}

	@Override
	public String[] getTopicNames() {
		return subscriber.getTopicNames();
	}

	@Override
	public boolean isTopicSubscribed(String name) {
		return subscriber.isTopicSubscribed(name);
	}

	@Override
	public long getUsedVolume() {
		return subscriber.getDurableQueue().getUsedVolume();
	}

	/**
	 * Overrides the base version that throws and returns the subscription's durable queue; needs a
	 * non-null subscriber.
	 */
	@Override
	protected LocalQueue getLocalQueue() {
		return subscriber.getDurableQueue();
	}

	@Override
	public int getRecordsCount() {
		return subscriber.getDurableQueue().getRecordsCount();
	}
}
