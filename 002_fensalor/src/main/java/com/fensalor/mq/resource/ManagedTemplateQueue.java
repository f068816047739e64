/*
 * Exposes a template queue's config as a managed resource that holds no messages itself, so its
 * message and statistics calls throw UnsupportedOperationException. Starting registers it with the
 * server's template queue manager and stopping removes it by name. initQueue applies the
 * template's settings to a live MessageQueue, while initQueueConfig copies them onto a
 * QueueConfig. createQueue uses that copy to create a new resource from the template.
 * removeService stops the template before unregistering its MBean and reporting the removal.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.TemplateQueueConfig;
import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.TemplateQueueManager;
import com.fensalor.mq.queue.policy.EQPolicyFactory;
import com.fensalor.mq.server.MessageStats;

import javax.management.ObjectName;

public class ManagedTemplateQueue extends
        ManagedQueue<TemplateQueueConfig> implements
        ManagedTemplateQueueMBean<TemplateQueueConfig>
{
    private final TemplateQueueManager mgr;

    
    public ManagedTemplateQueue(ResourceManager manager, TemplateQueueConfig config)
    {
        super(QueueType.Template, manager, config);
        // Fetched once here, so startService and stopService always talk to the same manager.
        mgr = server.getTemplateQueueManager();
    }

    public synchronized void removeService() throws Exception
    {
        // Stopping first means the manager has dropped the template by the time the MBean is
        // unregistered and the removal is reported.
        stop();
        getMQMicroContainer().unregisterMBean(objectName());
        resourceMgr.resourceRemoved(config);
        isModified = false;
    }

    @Override
    protected void startService() throws Exception {
        mgr.addQueue(this);
        // Only a modified, durable template is written back through the resource manager; the flag
        // is cleared either way, so a later restart does not persist it again.
        if (isModified && isDurable()) 
            resourceMgr.resourceUpdated(this.config);
        isModified = false;
    }

    @Override
    protected void stopService() throws Exception {
        mgr.removeQueue(getName());
        isModified = false;
    }
    
    public void initQueue(MessageQueue queue) {
        queue.setCacheSize(getCacheSize());
        queue.setDepth(getDepth());
        queue.setMaxMessageSize(getMaxMessageSize());
        // Shifting left by 10 multiplies by 1024, so a configured volume of 5 becomes 5120.
        queue.setVolume(config.getVolume()<<10);
        
        try {
            // If the policy cannot be built, the failure is only logged at debug level and the
            // remaining settings below are still applied.
            queue.setEQPolicy(EQPolicyFactory.getInstance().createEQPolicy(getEQPolicyUri(), queue));
        } catch (Exception e) {
            log.debug("url resolution error!");
        }
        // A null template setting means "not set", so the server-wide dynamic priority is used
        // instead.
        queue.setDynamicPriority(isDynamicPriority()==null?server.isDynamicPriority():isDynamicPriority());
        queue.setDynamicPriorityWeight(getDynamicPriorityWeight());
        queue.setExpiryCheckInterval(getExpiryCheckInterval());
        queue.setTimeToLive(getTimeToLive());
    }
    
    /**
     * Only the fields listed here are overwritten; anything else, such as the name, stays as the
     * caller set it.
     */
    public void initQueueConfig(QueueConfig config) {
        config.setCacheSize(this.config.getCacheSize());
        config.setClustered(this.config.isClustered());
        config.setDeadLetterPolicyURI(this.config.getDeadLetterPolicyURI());
        config.setDeadLetterQueueName(this.config.getDeadLetterQueueName());
        config.setDepth(this.config.getDepth());
        config.setEQPolicyUri(this.config.getEQPolicyUri());
        config.setDurable(this.config.isDurable());
        config.setDynamicPriority(this.config.isDynamicPriority());
        config.setDynamicPriorityWeight(this.config.getDynamicPriorityWeight());
        config.setExpiryCheckInterval(this.config.getExpiryCheckInterval());
        config.setParallelLoadGroup(this.config.getParallelLoadGroup());
        config.setStoreProviderName(this.config.getStoreProviderName());
        config.setTimeToLive(this.config.getTimeToLive());
        config.setVolume(this.config.getVolume());
        config.setMaxMessageSize(this.config.getMaxMessageSize());
    }
    
    public boolean isDestinationManaged(AMQDestination destination) {
        return false;
    }

    public MessageStats getMessageStats() {
        throw new UnsupportedOperationException("getMessageStats");
    }

    public AMQDestination getDestination() {
        throw new UnsupportedOperationException("getDestination");
    }

    /**
     * Template values replace whatever the caller had put in these fields before the resource is
     * created.
     */
    public ObjectName createQueue(QueueConfig config) throws Exception {
        initQueueConfig(config);
        return resourceMgr.createResource(config);
    }

    public long getUsedVolume() {
        throw new UnsupportedOperationException("getUsedVolume");
    }

    public int clearAllMessages() throws Exception {
        throw new UnsupportedOperationException("clearAllMessages");
    }

    public int getRecordsCount() {
        throw new UnsupportedOperationException();
    }
}
