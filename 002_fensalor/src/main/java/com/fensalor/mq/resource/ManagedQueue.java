/*
 * Base for managed queue resources. It splits the resource name at the first '@' into a queue name
 * and a router name, and turns a queue's MessageStats into a JMX CompositeData of eleven long
 * items. It also copies its QueueConfig, together with the server's dynamic-priority defaults,
 * onto a LocalQueue before the queue starts. Subclasses supply the live queue by overriding
 * getLocalQueue; this class's own version throws, so getMessageStats fails and getStatsData
 * returns null until a subclass overrides it. The cluster setters write through to config, set
 * isModified and send a change notification only when the value really changes; subclasses read
 * that flag in start and stop to decide when to save the config.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.policy.DeadLetterStrategy;
import com.fensalor.mq.queue.policy.DefaultDeadLetterStategy;
import com.fensalor.mq.queue.policy.EQPolicyFactory;
import com.fensalor.mq.record.RecordRepositoryPolicy;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MessageStats;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * 代表一个监控的队列，其名称由队列名和路由器名用'@'连接组成。其子类有
 * {@link ManagedRemoteQueue}和{@link ManagedSubscriber}等。
 *
 * @see com.fensalor.mq.config.resource.QueueConfig
 *
 */
public abstract class ManagedQueue<T extends QueueConfig> extends ManagedDestination<T>
    implements ManagedQueueMBean<T> {
    /**
     * 队列类型
     */
    protected final QueueType queueType;

    /**
     * 构造函数
     */
    protected ManagedQueue(QueueType queueType, ResourceManager resourceMgr, T config) {
	super(ResourceType.Queue.toString(), queueType.toString(), resourceMgr, config);
        this.queueType = queueType;
    }

    /**
     * 构造函数
     */
    protected ManagedQueue(ResourceManager resourceMgr, T config) {
	// Takes the queue type from config, so config must be non-null with its queue type set;
	// getQueueType is read once for the superclass and once for the field.
	super(ResourceType.Queue.toString(), config.getQueueType().toString(), resourceMgr, config);
        this.queueType = config.getQueueType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MessageStats getMessageStats() {
        // Delegates to getLocalQueue, which throws UnsupportedOperationException in this class, so
        // only subclasses that override it get statistics this way.
        return getLocalQueue().getMessageStats();
    }

    /**
     * 获取本队列的队列名，即名称中'@'之前的部分。
     */
    public String getQueueName() {
        String name = getName();
        if (name == null) {
            return null;
        }

        // Splits at the first '@': "orders@r1" gives "orders", "a@b@c" gives "a", and a name with
        // no '@' is returned whole.
        int ix = name.indexOf('@');
        return (ix != -1) ? name.substring(0, ix) : name;
    }

    /**
     * 获取本队列的路由器名，即名称中'@'之后的部分，如
     * 果队列没有路由器则返回null。
     */
    public String getRouterName() {
        String name = getName();
        if (name == null) {
            return null;
        }

        // Everything after the first '@' is the router: "orders@r1" gives "r1", "a@b@c" gives
        // "b@c", and "orders" gives null.
        int ix = name.indexOf('@');
        return (ix != -1) ? name.substring(ix + 1) : null;
    }

    /**
     * Item names of the statistics CompositeData, used as both names and descriptions; their order
     * must match, position by position, the value array built in getStatsData.
     */
    private static final String[] statItemNames = {
        "MessageCount",
        "ExpiredMessageCount",
        "MessageReceivedCount",
        "MessageDeliveredCount",
        "MessageRedeliveryCount",
        "MessageWaitCount",
        "MinMessageWaitTime",
        "MaxMessageWaitTime",
        "TotalMessageWaitTime",
        "CurrentPendingMessageCount",
        "MaxPendingMessageCount",
    };

    /**
     * Built once when the class loads, with every item typed SimpleType.LONG.
     */
    private static final CompositeType statCompositeType;

    static {
        try {
            OpenType[] itemTypes = new OpenType[statItemNames.length];
            for (int i = 0; i < itemTypes.length; i++)
                itemTypes[i] = SimpleType.LONG;

            statCompositeType = new CompositeType("MessageStats",
                                                  "Message statistics",
                                                  statItemNames,
                                                  statItemNames,
                                                  itemTypes);
        } catch (OpenDataException e) {
            // A bad type definition makes class loading fail instead of leaving statCompositeType
            // unset.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompositeData getStatsData() {
        // Any failure, including the UnsupportedOperationException from this class's
        // getLocalQueue, gives the JMX caller null instead of an exception.
        try {
            return getStatsData(getMessageStats());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 根据<tt>stats</tt>来构建统计数据的<tt>CompositeData</tt>。
     */
    protected CompositeData getStatsData(MessageStats stats) {
        Object[] itemValues;

        // All eleven values are read while holding the stats' own lock, so they form one snapshot
        // against any code that updates under that same lock; the wait-time count fills the
        // MessageWaitCount slot.
        synchronized (stats.getLock()) {
            itemValues = new Object[] {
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
                stats.getPendingMessageCount().getHighWaterMark()};
        }

        // CompositeDataSupport checks each value against its LONG item type, and a mismatch
        // surfaces as an unchecked RuntimeException.
        try {
            return new CompositeDataSupport(statCompositeType,
                                            statItemNames,
                                            itemValues);
        } catch (OpenDataException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据<tt>config</tt>初始化<tt>queue</tt>的一系列相关数据。
     * @throws Exception
     */
    protected void initLocalQueueConfig(MQServer server, LocalQueue queue) throws Exception {
        // Dynamic priority is set first, then the cache, expiry, filter and size limits, and the
        // EQ policy built from its URI for this queue.
        initDynamicPriorityConfig(server, queue);
        queue.setCacheSize(getCacheSize());
        queue.setExpiryCheckInterval(getExpiryCheckInterval());
        queue.setMessageFilter(config.getMessageFilter());
        queue.setDepth(config.getDepth());
        // Volume is shifted left 10 bits, i.e. multiplied by 1024: a configured 64 becomes 65536.
        queue.setVolume(config.getVolume() << 10);
        queue.setEQPolicy(EQPolicyFactory.getInstance().createEQPolicy(config.getEQPolicyUri(), queue));
        queue.setMaxMessageSize(config.getMaxMessageSize());
        queue.setTimeToLive(config.getTimeToLive());

        // Dead-letter queues stop here, so they get no dead-letter callback, strategy, record
        // settings or event policy.
        if (QueueType.DeadLetter.equals(config.getQueueType()))
            return; //死信队列不再配置死信处理及记忆设置

        String deadLetterQName = config.getDeadLetterQueueName();
        // The callback is built from MQServer.getInstance(), not from the server argument,
        // together with the configured dead-letter queue name.
        queue.setDeadLetterQueueCallback(new DefaultDeadLetterQueueCallback(MQServer.getInstance(), deadLetterQName));

        // Each queue gets a fresh strategy, configured from the dead-letter policy URI.
        DeadLetterStrategy str = new DefaultDeadLetterStategy();
        str.resolveURI(config.getDeadLetterPolicyURI());
        queue.setDeadLetterStrategy(str);

        queue.setRecordUse(config.isRecordUse());
        //设置记忆服务提供者信息
        RecordRepositoryPolicy policy = new RecordRepositoryPolicy();
        // The record policy collects the flush, keep-count and store settings from config before
        // it is handed to the queue.
        policy.setFlush(config.isRecordFlush());
        policy.setMaxKeep(config.getRecordKeep());
        policy.setPersistent(config.getRecordStore());
        queue.setRecordRepositoryPolicy(policy);
        queue.setEventPolicy(config.getEventPolicy());
    }

    /**设置queue的动态权重及动态权重计算因子*/
    private void initDynamicPriorityConfig(MQServer server, MessageQueue queue) {
        // A non-null per-queue flag overrides the server defaults, and the weight then also comes
        // from the queue config; if the flag is null, both come from the server. Example: server
        // true with weight 5 and queue false gives a queue with dynamic priority off and the
        // queue's own weight.
        boolean dynamicPriority = server.isDynamicPriority();
        int dynamicPriorityWeight = server.getDynamicPriorityWeight();
        Boolean queueDynamicPriority = this.getConfig().isDynamicPriority();
        if (queueDynamicPriority != null) {
            queue.setDynamicPriority(queueDynamicPriority);
            queue.setDynamicPriorityWeight(this.getConfig().getDynamicPriorityWeight());
        } else {
            queue.setDynamicPriority(dynamicPriority);
            queue.setDynamicPriorityWeight(dynamicPriorityWeight);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isClustered() {
        return config.isClustered();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClustered(boolean clustered) {
        // Setting the same value does nothing: the modified flag is not set and no notification is
        // sent.
        boolean oldClustered = config.isClustered();

        if (oldClustered != clustered) {
            config.setClustered(clustered);
            isModified = true;
            sendAttributeChangeNotification("Clustered",
                                            Boolean.valueOf(oldClustered),
                                            Boolean.valueOf(clustered));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getClusterPriority() {
        return config.getClusterPriority();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClusterPriority(int priority) {
        int oldPriority = config.getClusterPriority();

        // As with setClustered, only a real change marks the config modified and notifies
        // listeners.
        if (oldPriority != priority) {
            config.setClusterPriority(priority);
            isModified = true;
            sendAttributeChangeNotification("ClusterPriority",
                                            Integer.valueOf(oldPriority),
                                            Integer.valueOf(priority));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getClusterWeight() {
        return config.getClusterWeigth();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClusterWeight(int weight) {
        int oldWeight = config.getClusterWeigth();

        // Only a changed weight is written and notified.
        if (oldWeight != weight) {
            config.setClusterWeigth(weight);
            isModified = true;
            sendAttributeChangeNotification("ClusterWeight",
                                            Integer.valueOf(oldWeight),
                                            Integer.valueOf(weight));
        }
    }

    /**
     * 此类不支持此方法的调用，总是引发
     * <tt>UnsupportedOperationException</tt>。
     * @return 不返回任何东西
     * @throws UnsupportedOperationException
     */
    @Override
    protected LocalQueue getLocalQueue() {
        throw new UnsupportedOperationException();
    }
}
