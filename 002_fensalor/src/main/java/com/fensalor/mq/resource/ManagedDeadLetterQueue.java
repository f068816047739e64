/*
 * Runs a dead letter queue as a managed resource. startService creates the local queue on first
 * start, starts it, adds it to the local queue manager and binds its JNDI name to a reference on
 * the server's router. stopService undoes the registration and the binding. Pending config changes
 * go to the resource manager at start for durable queues and at stop for non-durable ones. The
 * statistics and count accessors read the queue directly, so they need a started queue.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.DeadLetterQueueConfig;
import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.queue.DestinationRef;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.LocalQueueManager;
import com.fensalor.mq.server.MessageStats;
import com.fensalor.mq.util.StringUtils;

import javax.management.j2ee.statistics.Stats;
import javax.management.openmbean.CompositeData;

public class ManagedDeadLetterQueue<T extends DeadLetterQueueConfig> extends ManagedQueue<T>
		implements ManagedDeadLetterQueueMBean<T> {
	private LocalQueue queue;

	private final LocalQueueManager queueMgr;

	public ManagedDeadLetterQueue(ResourceManager _resourceMgr, T _config) {
		super(QueueType.DeadLetter, _resourceMgr, _config);
		queueMgr = server.getLocalQueueManager();
	}

	@Override
	public synchronized void removeService() throws Exception {
		// The instanceof test is also false for a queue never created. Deletion comes before
		// stop(), and queue is cleared only at the end, so stopService still finds the queue and
		// removes it from the manager.
		if (queue instanceof LocalQueue) {
			queue.delete();
		}

		stop();
		getMQMicroContainer().unregisterMBean(objectName());
		// Only durable definitions are reported to the resource manager as removed.
		if (((DeadLetterQueueConfig) config).isDurable()) {
			resourceMgr.resourceRemoved(config);
		}

		isModified = false;
		queue = null;
	}

	@Override
	protected void startService() throws Exception {
		String qName = getName();
		// The reference carries the server's router name and is what the JNDI name gets bound to
		// at the end of start.
		DestinationRef queueRef = new DestinationRef(qName, server.getRouterName(), false);

		if (null != server) {
			if (null == queue) {
				if (StringUtils.isEmpty(getStoreProviderName())) {
					log.warning("MessageStoreProvider not assigned,use Server default "
							+ server.getDefaultStoreProviderName());
					setStoreProviderName(server.getDefaultStoreProviderName());
				}

				queue = queueMgr.createQueue((QueueConfig) config);
			}

			initLocalQueueConfig(server, queue);
			queue.start();
			queueMgr.addQueue(queue);
		}

		if (isModified && isDurable()) {
			resourceMgr.resourceUpdated(config);
		}

		isModified = false;
		boundName = getJndiName();
		resourceMgr.bind(boundName, queueRef);
	}

	@Override
	public int clearAllMessages() throws Exception {
		return clearAllMessages(queue);
	}

	@Override
	protected void stopService() throws Exception {
		if (null != server && queue != null) {
			queueMgr.removeLocalQueue(queue);
			queue.stop();
		}

		unbind(boundName);
		if (isModified && !isDurable()) {
			resourceMgr.resourceUpdated(config);
			isModified = false;
		}

	}

	public Stats getStats() {
		return queue.getMessageStats();
	}

	@Override
	public CompositeData getStatsData() {
		return super.getStatsData(queue.getMessageStats());
	}

	@Override
	public String getDeadLetterQueue() {
		return queue.getQueueName();
	}

	@Override
	public boolean isDestinationManaged(AMQDestination destination) {
		// An identity comparison: only this exact queue object counts as managed.
		return destination == queue;
	}

	@Override
	public MessageStats getMessageStats() {
		return queue.getMessageStats();
	}

	@Override
	public AMQDestination getDestination() {
		return queue;
	}

	@Override
	protected LocalQueue getLocalQueue() {
		return queue;
	}

	@Override
	public long getUsedVolume() {
		return queue.getUsedVolume();
	}

	@Override
	public int getRecordsCount() {
		return queue.getRecordsCount();
	}
}
