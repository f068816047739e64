/*
 * Keeps template queues in a name-keyed map. Templates are added, looked up and removed by name,
 * but createQueue on this registry always throws. Start and stop do nothing, and queue listings
 * come from the ResourceManager singleton filtered by the Template type.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.EnumType;
import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.config.resource.TemplateQueueConfig;
import com.fensalor.mq.resource.ManagedTemplateQueue;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.resource.ResourceManagerAdaptor;
import com.fensalor.mq.server.MQServerMBean;

import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class TemplateQueueManager extends ResourceManagerAdaptor<TemplateQueueConfig> implements
    QueueRegistry, TemplateQueueManagerMBean {
    /**
     * Shared by the synchronized methods below. The lock makes addQueue's check-then-put a single
     * step, so two templates with the same name cannot both be stored.
     */
    private final ConcurrentHashMap<String, ManagedTemplateQueue> queues =
        new ConcurrentHashMap<String, ManagedTemplateQueue>();

    protected TemplateQueueManager() {
        super("TemplateQueueManager");
    }

    @Override
    public ObjectName getParent() {
        return MQServerMBean.OBJECT_NAME;
    }

    @Override
    protected ObjectName getObjectName(MBeanServer mbs, ObjectName name) throws Exception {
        return TemplateQueueManagerMBean.OBJECT_NAME;
    }

    @Override
    protected void startService() throws Exception {

    }

    @Override
    protected void stopService() throws Exception {

    }

    @Override
    public QueueType getQueueType() {
        return QueueType.Template;
    }

    @Override
    public <T extends QueueConfig> MessageQueue createQueue(T config) throws MessageQueueException {
        // QueueRepository.getMessageQueue also skips the Template registry.
        throw new UnsupportedOperationException("Template Queue unsupported the operation.");
    }

    public synchronized void addQueue(ManagedTemplateQueue queue) throws Exception {
        final String qName = queue.getName();
        // A duplicate name throws a plain Exception and leaves the existing template in place.
        if (queues.containsKey(qName)) {
            throw new Exception("Dups queue name:" + qName);
        } else {
            queues.put(qName, queue);
        }
    }

    public synchronized void removeQueue(String qName) {
        // Removing an unknown name does nothing.
        queues.remove(qName);
    }

    public synchronized boolean existQueue(String qName) {
        return queues.containsKey(qName);
    }

    public synchronized ManagedTemplateQueue getQueue(String qName) throws MessageQueueException {
        ManagedTemplateQueue queue = queues.get(qName);
        // Unlike existQueue, which returns false, a missing template here is reported by
        // exception.
        if (queue == null) {
            throw new MessageQueueException("template queue [" + qName + "] not found");
        }
        return queue;
    }

    @Override
    public ObjectName[] getQueues() {
        return getQueues(getQueueType(), false);
    }

    @Override
    public ObjectName[] getSystemQueues() {
        return getQueues(getQueueType(), true);
    }

    @Override
    public ObjectName[] getQueues(final QueueType type, final boolean isSystem) {
        return ResourceManager.getInstance().getQueues(type, isSystem);
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.Queue;
    }

    @Override
    public EnumType getSubType() {
        // Reports Template as the subtype under the Queue resource type.
        return getQueueType();
    }
}
