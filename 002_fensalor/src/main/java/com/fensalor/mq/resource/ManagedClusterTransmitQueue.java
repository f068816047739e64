/*
 * Runs a cluster transmit queue as a managed resource. On start it creates the queue if needed,
 * using the server's default store provider when none is set, then starts it and adds it to the
 * cluster transmit queue manager. On removal it stops the queue, drops it from that manager and
 * unregisters its MBean.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.ClusterTransmitQueueConfig;
import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.queue.ClusterTransmitQueueManager;
import com.fensalor.mq.queue.ClusterTransmitQueueManagerMBean;
import com.fensalor.mq.util.StringUtils;

import javax.management.ObjectName;

public class ManagedClusterTransmitQueue extends ManagedLocalQueue<ClusterTransmitQueueConfig>
		implements ManagedClusterTransmitQueueMBean<ClusterTransmitQueueConfig> {
	
	private ClusterTransmitQueueManager ctQueueMgr;
	
	public ManagedClusterTransmitQueue(ResourceManager _resourceMgr, ClusterTransmitQueueConfig _config) {
		super(_resourceMgr, _config);
		// Taken once here, so the server must already hold its cluster transmit queue manager when
		// this resource is built.
		ctQueueMgr = server.getClusterTransmitQueueManager();
	}
	
	@Override
	public String getClusterQueue() {
		return getQueueName();
	}
	
	@Override
	protected void startService() throws Exception {
		if (null != server) {
			if (null == queue) {
				if (StringUtils.isEmpty(getStoreProviderName())) {
					log.warning("MessageStoreProvider not assigned,use Server default " + server.getDefaultStoreProviderName());
					setStoreProviderName(server.getDefaultStoreProviderName());
				}

				// Created only on first start; a restart reuses the existing queue object.
				queue = queueMgr.createQueue((QueueConfig) config);
			}
			
			initLocalQueueConfig(server, queue);
			queue.start();
			ctQueueMgr.addQueue(queue); //增加到集群传输队列管理器中
		}
	}

	@Override
	public synchronized void removeService() throws Exception {
		stop();
		if (null != queue) {
			ctQueueMgr.removeQueue(queue.getQueueName());
		}
		getMQMicroContainer().unregisterMBean(objectName());
	}

	@Override
	protected void stopService() throws Exception {
		if (null != queue) {
			queue.stop();
		}
	}

	@Override
	public ObjectName getParent() {
		return ClusterTransmitQueueManagerMBean.OBJECT_NAME;
	}
}
