/*
 * Manages the lifecycle and runtime attributes of one LocalQueue. startService starts the
 * dispatch-target MBeans, creates the queue if needed (defaulting the store provider), builds its
 * dispatch list, starts it, registers it with the local queue manager, advertises it when
 * clustered, persists pending durable changes and binds a JNDI reference. stopService reverses the
 * runtime steps, and removeService deletes the queue and its persisted config. Dispatch-target
 * changes edit both the live DispatchList and the config, and cluster setters re-advertise while
 * the queue runs.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.cluster.ClusterManager;
import com.fensalor.mq.config.resource.AbstractLocalQueueConfig;
import com.fensalor.mq.config.resource.DispatchTargetConfig;
import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.dispatch.DispatchItem;
import com.fensalor.mq.dispatch.DispatchList;
import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.queue.DestinationRef;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.LocalQueueManager;
import com.fensalor.mq.queue.LocalQueueManagerMBean;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.server.MessageStats;
import com.fensalor.mq.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;
import javax.management.openmbean.CompositeData;

public class ManagedLocalQueue<T extends AbstractLocalQueueConfig> extends ManagedQueue<T> implements ManagedLocalQueueMBean<T> {
    /**
     * Null until the first start and reset to null by removeService; the getters that dereference
     * it directly need a started queue.
     */
    protected LocalQueue queue;
    protected LocalQueueManager queueMgr;

    public ManagedLocalQueue(ResourceManager resourceMgr, T config) {
        // The config's queue type becomes the MBean type.
        super(config.getQueueType(), resourceMgr, config);
        this.queueMgr = server.getLocalQueueManager();
    }

    /**
     * The instanceof test also acts as the null check: a never-started queue is not deleted.
     * Clearing queue at the end makes a later start create a fresh one.
     */
    public synchronized void removeService() throws Exception {
        if (this.queue instanceof LocalQueue) {
            this.queue.delete();
        }
        stop();
        getMQMicroContainer().unregisterMBean(objectName());

        if( config.isDurable() )
            resourceMgr.resourceRemoved(this.config);
        this.isModified = false;
        this.queue = null;
    }

    protected void startService() throws Exception {
        // Runs before initDispatchList so that the target MBeans are started when findTarget
        // resolves them.
        startDispatchTargets(config.getDispatchListConfig());
        String queueName = getName();

        DestinationRef queueRef = new DestinationRef(queueName, server.getRouterName(), false);

        if (server != null) {
            if (queue == null) {
                // no store provider assigned: fall back to the server's default
                if (StringUtils.isEmpty(super.getStoreProviderName())) {
                    log.warning("MessageStoreProvider not assigned,use Server default "
                            + server.getDefaultStoreProviderName());
                    // Raises isModified, so for a durable queue the defaulted provider is
                    // persisted by the block after startup.
                    super.setStoreProviderName(server.getDefaultStoreProviderName());
                }
                queue = queueMgr.createQueue((QueueConfig)super.getConfig());
            }

            initLocalQueueConfig(server, queue);

            // The dispatch list is built before the queue starts, so dispatching is in place when
            // the queue begins running.
            initDispatchList(queue, config.getDispatchListConfig());
            queue.start();
            queueMgr.addQueue(queue);
            if (isClustered()) {
                updateCluster(true);
            }
        }

        // Durable changes are persisted on start; non-durable ones are written in stopService
        // instead. The flag is cleared in both cases.
        if (isModified) {
        	if (isDurable()) {
        		resourceMgr.resourceUpdated(this.config);
        	}
        	this.isModified = false;
        }

        // getJndiName is read at bind time and remembered, so stopService unbinds this name even
        // if the JNDI name changes later.
        boundName = getJndiName();
        resourceMgr.bind(boundName, queueRef);
    }

    /**
     * @return the object name of the parent of this bean.
     */
    public ObjectName getParent() {
        return LocalQueueManagerMBean.OBJECT_NAME;
    }
    protected void stopService() throws Exception {
        if (server != null && queue != null) {
            // The queue is unadvertised before it is deregistered and stopped.
            if (isClustered()) {
                updateCluster(false);
            }
            queueMgr.removeLocalQueue(queue);
            queue.stop();
        }

        unbind(boundName);

        // For example, a TTL change on a non-durable queue leaves isModified true until stop,
        // which then calls resourceUpdated and clears the flag.
        if (isModified && !isDurable()) {
            this.resourceMgr.resourceUpdated(this.config);
            this.isModified = false;
        }
    }

    public Stats getStats() {
        return queue.getMessageStats();
    }

    public long getUsedVolume() {
    	return queue.getUsedVolume();
    }

    public CompositeData getStatsData() {
        return super.getStatsData(queue.getMessageStats());
    }
    
    public MessageStats getMessageStats() {
    	return queue.getMessageStats();
    }

    public String getDeadLetterQueue(){
        // Reads the dead-letter queue from the running queue, not the configured name used by the
        // base class.
        return queue.getDeadLetterQueue().getQueueName();
    }

    public synchronized int clearAllMessages() throws Exception {
        return clearAllMessages(queue);
    }

    /**
     * Returns an empty list when the queue has no dispatch list. A MessageQueue target is reported
     * as "Queue" and any other target as "Topic".
     */
    public List<DispatchTargetConfig> getDispatchTargets() {
        List<DispatchTargetConfig> list = new ArrayList<DispatchTargetConfig>();
        if (queue.getDispatchList() == null) {
            return list;
        }
        for (DispatchItem item : queue.getDispatchList().getDispatchTargets().values()) {
            String targetName = item.getTargetName();
            String targetType = null;

            if (item.getTarget() instanceof MessageQueue) {
                targetType = "Queue";
            } else {
                targetType = "Topic";
            }
            DispatchTargetConfig config = new DispatchTargetConfig(targetType, targetName);
            list.add(config);
        }
        return list;
    }

    public boolean isDestinationManaged( AMQDestination dest ) {
    	return (dest == queue);
    }

    public void addDispatchTarget(String targetName, String targetType) throws Exception {
    	// When the queue has no dispatch list, the call is ignored rather than creating one.
    	if (this.queue.getDispatchList() == null) {
    		return;
    	}

    	AMQDestination dest = findTarget(targetName, targetType);
    	// An unknown name or a type other than Queue/Topic both end here, because findTarget
    	// returns null in either case.
    	if (dest == null) {
			throw new MessageQueueException("target not found!");
    	}
    	this.queue.getDispatchList().addTarget(dest);
    	DispatchTargetConfig newDispatchTarget = new DispatchTargetConfig();
    	newDispatchTarget.setTargetName(targetName);
    	newDispatchTarget.setType(targetType);

    	// do not change resource, but update config file
    	this.config.getDispatchListConfig().getDispatchTargets().add(newDispatchTarget);
		// The config is persisted whether or not the queue is durable.
		this.resourceMgr.resourceUpdated(this.config);

    }

    public void removeDispatchTarget(String targetName) throws Exception {

        DispatchList dlist = queue.getDispatchList();

        // A missing list or an unknown target is a silent no-op.
        if (dlist == null || !queue.getDispatchList().hasTarget(targetName)) {
            return;
        }
        dlist.remove(targetName);
        
        // do not change resource, but update config file
        List<DispatchTargetConfig> dispatchTargets = this.config.getDispatchListConfig().getDispatchTargets();
        // Only the first config entry with a matching name is removed, and the config is persisted
        // only when such an entry exists.
        for (int i=0; i!=dispatchTargets.size(); i++ ){
        	if (dispatchTargets.get(i).getTargetName().equals(targetName)) {
        		dispatchTargets.remove(i);
        		this.resourceMgr.resourceUpdated(this.config);
        		return;
        	}
        }
    }

    public AMQDestination getDestination() {
    	return queue;
    }
    
    public void setDispatchPolicy(int policy) throws Exception {
    	if (this.config.getDispatchListConfig() == null) {
    		return;
    	}
    	// Only the stored policy changes; the running DispatchList keeps its current policy.
    	this.config.getDispatchListConfig().setPolicy(policy);
		this.resourceMgr.resourceUpdated(this.config);
    }
    
    protected LocalQueue getLocalQueue() {
    	return queue;
    }
        
    public int getDispatchPolicy() throws Exception {
    	// Requires a dispatch list config; unlike setDispatchPolicy, there is no null check here.
    	return this.config.getDispatchListConfig().getPolicy();
    }
    
    public boolean isRunning() {
        return (queue.isRunning());
    }

    /**
     * Turning clustering off unadvertises the queue and turning it on advertises it while it is
     * running. Advertising failures are logged, not thrown, so the attribute change still stands.
     */
    public synchronized void setClustered(boolean b) {
        super.setClustered(b);
        try {
            // Turning clustering off unadvertises even a stopped or never-created queue; turning
            // it on advertises only when the queue is running.
            if (!isClustered() || (queue != null && queue.isRunning()))
                updateCluster(isClustered());
        } catch (Exception e) {
            log.error("Failed to advertise the update of Cluster state.", e);
        }
    }

    /**
     * A new priority is advertised again only while clustered and running.
     */
    public synchronized void setClusterPriority(int p) {
        super.setClusterPriority(p);
        if (isClustered() && queue != null && queue.isRunning()) {
			try {
            	updateCluster(true);
			} catch (Exception e) {
	            log.error("Failed to advertise the update of ClusterPriority.", e);
			}
        }
    }

    /**
     * Unlike the other cluster setters, this one is not synchronized.
     */
    public void setClusterWeight(int w) {
        super.setClusterWeight(w);
        if (isClustered() && queue != null && queue.isRunning()) {
			try {
            	updateCluster(true);
			} catch (Exception e) {
	            log.error("Failed to advertise the update of ClusterWeight.", e);
			}
        }
    }

    private void updateCluster(boolean advertise) throws Exception {
        // A fresh reference is built from the inherited name and the router name for each call;
        // advertising passes the current priority and weight.
        DestinationRef queueRef = new DestinationRef(name, server.getRouterName(), false);
        ClusterManager clusterManager = server.getClusterManager();

        if (advertise) {
            clusterManager.advertiseQueue(queueRef, getClusterPriority(), getClusterWeight());
        } else {
            clusterManager.unadvertiseQueue(queueRef);
        }
    }

    @Override
    public int getRecordsCount() {
        return queue.getRecordsCount();
    }
}
