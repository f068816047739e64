/*
 * Manages a queue that stands for a destination on a remote router. Starting it creates or reuses
 * a LocalQueue through the remote queue manager, applies the inherited queue settings and
 * registers the queue. It then binds a DestinationRef under the JNDI name and registers an
 * MQMessageSource with the transfer queue manager. Stopping undoes these steps in reverse, and
 * removeService also deletes the queue and drops the durable config. Most getters, stats included,
 * go straight to the queue field, so startService must have run first.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.RemoteQueueConfig;
import com.fensalor.mq.net.transfer.MQMessageSource;
import com.fensalor.mq.net.transfer.TransferQueueManager;
import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.queue.DestinationRef;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.RemoteQueueManager;
import com.fensalor.mq.server.MessageStats;
import com.fensalor.mq.util.StringUtils;

import javax.management.j2ee.statistics.Stats;
import javax.management.openmbean.CompositeData;

/**
 * 远程队列(代表远程的队列的虚拟队列),与本地只有对应关系
 */
public class ManagedRemoteQueue extends ManagedQueue<RemoteQueueConfig> implements
		ManagedRemoteQueueMBean<RemoteQueueConfig> {

	/**
	 * Field initializers run after the superclass constructor returns, so server must be set by
	 * then; both managers are fetched once per instance.
	 */
	private final RemoteQueueManager queueMgr = server.getRemoteQueueManager();
	/** 队列的包装 */
	private LocalQueue queue;
	/** 传送队列管理 */
	private final TransferQueueManager transferQMgr = server.getTransferQueueManager();

	/**
	 * 构造函数
	 */
	public ManagedRemoteQueue(ResourceManager resourceMgr, RemoteQueueConfig config) {
		super(QueueType.Remote, resourceMgr, config);
	}

	/**
	 * 开始此服务。
	 */
	@Override
	protected void startService() throws Exception {
		// The DestinationRef carries only the name and is built even when server is null.
		String name = getName();
		DestinationRef resource = new DestinationRef(name, false);
		if (server != null) {
			// The queue is created only on the first start; later starts reuse it and only reapply
			// the config.
			if (queue == null) {
				// An empty store provider falls back to the server default before the queue is
				// created, so the queue is built with the final value.
				if (StringUtils.isEmpty(getStoreProviderName())) {
					log.warning("MessageStoreProvider not assigned,use Server default" + " " + server.getDefaultStoreProviderName());
					setStoreProviderName(server.getDefaultStoreProviderName());
				}
				queue = queueMgr.createQueue((QueueConfig) config);
			}
			initLocalQueueConfig(server, queue);
			queue.start();
			queueMgr.addQueue(queue);
		}

		// A durable resource saves its changed config at start, while a non-durable one saves it
		// at stop.
		if (isModified && isDurable()) {
			resourceMgr.resourceUpdated(config);
		}
		isModified = false;

		// boundName is kept so stopService unbinds the same name even if the JNDI name is changed
		// in between.
		boundName = getJndiName();
		resourceMgr.bind(boundName, resource);
		registerMQMessageSource(this);
	}

	/**
	 * 停止此服务。
	 */
	@Override
	protected void stopService() throws Exception {

		// The message source is unregistered before the queue leaves the manager, the reverse of
		// the start order.
		unregisterMQMessageSource(this);
		if (server != null && queue != null) {
			queueMgr.removeQueue(getName());
			queue.stop();
		}
		unbind(boundName);

		if (isModified && !isDurable()) {
			resourceMgr.resourceUpdated(config);
			isModified = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void removeService() throws Exception {
		// instanceof is false for a null queue, so a never-started resource skips the delete; the
		// data is deleted before stop() runs.
		if (queue instanceof LocalQueue) {
			queue.delete();
		}
		stop();
		getMBeanServer().unregisterMBean(objectName());
		if (config.isDurable()) {
			resourceMgr.resourceRemoved(config);
		}
		isModified = false;
		unregisterMQMessageSource(this);
		// Clearing the field makes a later startService create a new queue.
		queue = null;
	}

	public Stats getStats() {
		return queue.getMessageStats();
	}

	/**
	 * 构建统计数据的<tt>CompositeData</tt>。
	 * @return 统计数据的<tt>CompositeData</tt>
	 */
	@Override
	public CompositeData getStatsData() {
		return super.getStatsData(queue.getMessageStats());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getRemoteRouter() {
		return config.getRemoteRouter();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRemoteRouter(String value) {
		// Unlike the cluster setters, this writes and notifies even when the new value equals the
		// old one; the other remote settings below behave the same way.
		String oldValue = getRemoteRouter();
		config.setRemoteRouter(value);
		isModified = true;
		sendAttributeChangeNotification("RemoteRouter", "java.lang.String",
				oldValue, value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getRemoteDest() {
		return config.getRemoteDest();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRemoteDest(String value) {
		String oldValue = getRemoteDest();
		config.setRemoteDest(value);
		isModified = true;
		sendAttributeChangeNotification("RemoteDest", "java.lang.String",
				oldValue, value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getBindingLinker() {
		return config.getBindingLinker();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBindingLinker(String value) {
		String oldValue = getBindingLinker();
		config.setBindingLinker(value);
		isModified = true;
		sendAttributeChangeNotification("BindingLinker", "java.lang.String",
				oldValue, value);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public DestType getDestType() {
		return config.getDestType();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDestType(DestType destType) {
		DestType oldDestType = getDestType();
		config.setDestType(destType);
		isModified = true;
		sendAttributeChangeNotification("DestType", "java.lang.Enum",
				oldDestType, destType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTwoPhaseTransfer() {
		return config.isTwoPhaseTransfer();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTwoPhaseTransfer(boolean twoPhaseTransfer) {
		boolean oldTwoPhaseTransfer = config.isTwoPhaseTransfer();
		config.setTwoPhaseTransfer(twoPhaseTransfer);
		isModified = true;
		sendAttributeChangeNotification("TwoPhaseTransfer", "java.lang.Boolean",
				Boolean.valueOf(oldTwoPhaseTransfer), Boolean.valueOf(twoPhaseTransfer));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDeadLetterQueue() {
		// Requires a started queue whose dead-letter queue is non-null.
		return queue.getDeadLetterQueue().getQueueName();
	}

	@Override
	public LocalQueue getLocalQueue() {
		return queue;
	}

	protected void registerMQMessageSource(
			ManagedRemoteQueue mrQueue) {
		// Each call registers a new MQMessageSource built around this resource, with false as the
		// flag.
		MQMessageSource tsk = new MQMessageSource(this);
		transferQMgr.registerMQMessageSource(tsk, false);
	}

	protected void unregisterMQMessageSource(
			ManagedRemoteQueue mrQueue) {
		// Unregisters by queue name, the part of the resource name before '@', not by the full
		// name.
		transferQMgr.unregisterMQMessageSource(mrQueue.getQueueName());
	}

	@Override
	public synchronized int clearAllMessages() throws Exception{
		// Synchronized like removeService, so clearing cannot overlap a removal on this object.
		return clearAllMessages(queue);
	}

  @Override
  public int getMaxUnAckCount() {
    return config.getMaxUnAckCount();
  }

  @Override
  public long getMaxUnAckSize() {
    return config.getMaxUnAckSize();
  }

  @Override
  public void setMaxUnAckCount(int maxUnAckCount) {
    int oldVal = config.getMaxUnAckCount();
    config.setMaxUnAckCount(maxUnAckCount);
    isModified = true;
    sendAttributeChangeNotification("MaxUnAckCount",
                                    "java.lang.Integer",
                                    Integer.valueOf(oldVal),
                                    Integer.valueOf(maxUnAckCount));
  }

  @Override
  public void setMaxUnAckSize(long maxUnAckSize) {
    long oldVal = config.getMaxUnAckSize();
    config.setMaxUnAckSize(maxUnAckSize);
    isModified = true;
    sendAttributeChangeNotification("MaxUnAckSize",
                                    "java.lang.Long",
                                    Long.valueOf(oldVal),
                                    Long.valueOf(maxUnAckSize));
  }

  @Override
  public void setTransportPriority(int priority) {
  	long oldPriority = config.getTransportPriority();
  	// Only a changed priority is written and notified; the old value is read as a long and
  	// compared with the int argument.
  	if(priority != oldPriority){
  		config.setTransportPriority(priority);
  		isModified = true;
  		sendAttributeChangeNotification("TransportPriority",
	              "java.lang.Integer",
	              Long.valueOf(oldPriority),
	              Integer.valueOf(priority));
  	}
  }

  @Override
  public int getTransportPriority() {
  	return config.getTransportPriority();
  }


	@Override
	public boolean isDestinationManaged(AMQDestination destination) {
		// Identity comparison: true only for this very queue object.
		return queue == destination;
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
	public long getUsedVolume() {
		return queue.getUsedVolume();
	}

	@Override
	public int getRecordsCount() {
		return queue.getRecordsCount();
	}
}
