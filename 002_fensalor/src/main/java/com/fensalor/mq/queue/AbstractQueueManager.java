/*
 * Common base for each kind of queue manager: a registry of queues keyed by name in a concurrent
 * map, plus the JMX operations that describe them. Creating a queue picks a message store provider
 * by name from MQStoreManager, builds a store for this router and wraps it in a LocalQueue, but
 * leaves it out of the map. It becomes visible to getMessageQueue, existQueue and
 * getQueueConsumers only after addQueue. Subclasses fix the queue type, which also serves as the
 * resource subtype, and the MBean object name.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.EnumType;
import com.fensalor.mq.config.resource.DynamicQueueConfig;
import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.resource.ManagedTemplateQueue;
import com.fensalor.mq.resource.ResourceManagerAdaptor;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MQServerMBean;
import com.fensalor.mq.store.MQStoreManager;
import com.fensalor.mq.store.MessageStore;
import com.fensalor.mq.store.MessageStoreProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public abstract class AbstractQueueManager<T extends QueueConfig> extends ResourceManagerAdaptor<T> implements
        QueueRegistry, AbstractQueueManagerMBean<T> {

    /**
     * Keys are queue names; the two-argument addQueue may store a queue under a key other than its
     * own name.
     */
    protected final ConcurrentMap<String, MessageQueue> queues;
    protected final MQServer server;

    protected AbstractQueueManager(MQServer server, String s) {
        super(s);
        this.server = server;
        this.queues = new ConcurrentHashMap<String, MessageQueue>();
    }

    @Override
    protected abstract ObjectName getObjectName(MBeanServer server, ObjectName parent) throws Exception;

    @Override
    public <T extends QueueConfig> LocalQueue createQueue(T queueConfig) throws MessageQueueException {
        String providerName = queueConfig.getStoreProviderName();
        MessageStoreProvider provider = (MessageStoreProvider) MQStoreManager.getInstance().getStoreProvider(
                providerName);
        // A provider name with no registered provider fails creation here instead of going on with
        // a null provider.
        if (provider == null) {
            throw new MessageQueueException("MessageStoreProvider:" + providerName + " not found");
        }
        return createQueue(queueConfig, provider);
    }

    @Override
    public EnumType getSubType() {
        return getQueueType();
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.Queue;
    }

    @Override
    public ObjectName getParent() {
        return MQServerMBean.OBJECT_NAME;
    }

    @Override
    protected void startService() throws Exception {
    }

    @Override
    protected void stopService() throws Exception {
    }

    public <T extends QueueConfig> LocalQueue createQueue(T queueConfig, MessageStoreProvider provider)
            throws MessageQueueException {
        String name = queueConfig.getName();

        // The name is checked before and after the store is built, yet nothing is put into the map
        // here. The queue is returned unregistered, and addQueue's synchronized check is what
        // finally rejects a duplicate name.
        if (!queues.containsKey(name)) {
            MessageStore store = provider.createMessageStore(server.getRouterName(), "Q", name);
            LocalQueue queue = new LocalQueue(server, name, store, queueConfig);
            if (!queues.containsKey(name)) {
                return queue;
            }
        }
        // Reached whether the name was taken before or during store creation.
        throw new MessageQueueException("Queue already exists: " + name);
    }

    @Override
    public synchronized boolean existQueue(String name) {
        return queues.containsKey(name);
    }

    public MessageQueue getMessageQueue(String name) {
        return queues.get(name);
    }

    public synchronized void addQueue(MessageQueue q) throws DestinationException {
        addQueue(q.getQueueName(), q);
    }

    public synchronized void addQueue(String queueName, MessageQueue q) throws DestinationException {
        // Check and put run under this manager's lock, so two synchronized adds of one name cannot
        // both succeed. The error text uses the queue's own name, which may differ from the key.
        if (queues.containsKey(queueName)) {
            throw new DestinationException("Dups queue name:" + q.getQueueName());
        }
        queues.put(queueName, q);
    }

    public synchronized MessageQueue removeQueue(String queueName) {
        return queues.remove(queueName);
    }

    public synchronized Map<String, MessageQueue> getMessageQueues() {
        // Returns a copy, so callers may iterate or change it without touching the live registry.
        return new HashMap<String, MessageQueue>(queues);
    }

    /*
     * 
     * MBeans
     */

    @Override
    public ObjectName getQueue(String queueName) {
        // Null or blank names are rejected before querying. System resource names use a separate
        // MBean query. In both branches only the first element the result set yields is returned,
        // or null when nothing matches.
        if (queueName == null || "".equals(queueName.trim())) {
            throw new IllegalArgumentException("queueName");
        }
        if (MBeanUtils.isSystemResource(queueName)) {
            Set<ObjectName> set = MBeanUtils.querySystemResourceObjectName(ResourceType.Queue, null, queueName,
                    getMBeanServer());
            return set.size() > 0 ? set.toArray(new ObjectName[set.size()])[0] : null;
        } else {
            Set<ObjectName> set = MBeanUtils.queryResourceObjectName(ResourceType.Queue, null, queueName,
                    getMBeanServer());
            return set.size() > 0 ? set.toArray(new ObjectName[set.size()])[0] : null;
        }
    }

    @Override
    public ObjectName[] getQueues() {
        // getQueues and getSystemQueues differ only in the boolean passed along with this
        // manager's queue type.
        return this.getQueues(this.getQueueType(), false);
    }

    @Override
    public ObjectName[] getSystemQueues() {
        return this.getQueues(this.getQueueType(), true);
    }

    @Override
    public ObjectName createQueueByTemplate(String queueName, String jndiName, String templateName, boolean durable,
            String description) throws Exception {
        // Uses the global MQServer rather than this manager's server field. The new queue is
        // created by the named template queue from a fresh DynamicQueueConfig carrying the given
        // JNDI name, durability and description.
        MQServer mqServer = MQServer.getInstance();
        ManagedTemplateQueue managedQueue = mqServer.getTemplateQueueManager().getQueue(templateName);
        DynamicQueueConfig queueConfig = new DynamicQueueConfig(queueName);
        queueConfig.setJndiName(jndiName);
        queueConfig.setDurable(durable);
        queueConfig.setDescription(description);

        return managedQueue.createQueue(queueConfig);
    }

    @Override
    public abstract QueueType getQueueType();

    @Override
    public int getQueueConsumers(String queueName) {
        // Unknown names count as zero consumers; LocalQueueManager's getMessageQueue also lets a
        // queue@router name resolve here.
        MessageQueue messageQueue = getMessageQueue(queueName);
        if (messageQueue == null) {
            return 0;
        }
        return messageQueue.getConsumerCount();
    }

}
