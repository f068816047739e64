/*
 * Local-queue MBean whose queue is registered with the server's forward queue manager instead of
 * the local queue manager. Its start creates the queue and registers it; its stop and remove
 * deregister it. It does not set up the dispatch targets, JNDI binding or cluster advertising that
 * the parent's start performs.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.ForwardQueueConfig;
import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.queue.ForwardQueueManager;
import com.fensalor.mq.queue.ForwardQueueManagerMBean;
import com.fensalor.mq.util.StringUtils;

import javax.management.ObjectName;

public class ManagedForwardQueue extends ManagedLocalQueue<ForwardQueueConfig> implements ManagedForwardQueueMBean {
	private ForwardQueueManager forwardQueueMgr;

	public ManagedForwardQueue(ResourceManager resourceMgr, ForwardQueueConfig config) {
		super(resourceMgr, config);
		this.forwardQueueMgr = server.getForwardQueueManager();
	}

	/**
	 * The queue is created on the first start and reused on later ones; it is configured and
	 * started before it is handed to the forward queue manager.
	 */
	protected void startService() throws Exception {
		if (server != null) {
			if (queue == null) {
				// no store provider assigned: fall back to the server's default
				if (StringUtils.isEmpty(super.getStoreProviderName())) {
					log.warning("MessageStoreProvider not assigned,use Server default "
							+ server.getDefaultStoreProviderName());
					// This setter raises isModified, but no step here persists that change.
					super.setStoreProviderName(server.getDefaultStoreProviderName());
				}
				queue = queueMgr.createQueue((QueueConfig)super.getConfig());
			}

			initLocalQueueConfig(server,  queue);
			queue.start();
			forwardQueueMgr.addQueue(queue);
		}
	}

    /**
     * Stops first, then deregisters the queue by its queue name only if a queue exists, and
     * finally unregisters the MBean. Unlike the parent, it neither deletes the queue nor removes
     * the persisted config.
     */
    public synchronized void removeService() throws Exception {
        stop();
        if( queue != null )
            forwardQueueMgr.removeQueue( queue.getQueueName() );
        getMQMicroContainer().unregisterMBean(objectName());
    }

	protected void stopService() throws Exception {
		if (server != null && queue != null) {
			// Deregistration here uses the MBean's name, while removeService uses the queue's own
			// name.
			forwardQueueMgr.removeQueue(super.getName());
			queue.stop();
		}
	}

	/**
     * @return the object name of the parent of this bean.
     */
    public ObjectName getParent() {
        return ForwardQueueManagerMBean.OBJECT_NAME;
    }
    
	public String getRemoteRouter() {
		// Reports the config's name as the remote router.
		return super.config.getName();
	}
}
