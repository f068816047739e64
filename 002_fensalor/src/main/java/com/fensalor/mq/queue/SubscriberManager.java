/*
 * Registry for durable-subscriber queues. Configurations come from the Queue resources, filtered
 * by the Subscriber type. Queue lookup and existence checks go to the topic manager's durable
 * subscriptions, reached through the MQServer singleton. Template-based creation is not supported.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.DurableSubscriberConfig;
import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.topic.DurableSubscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class SubscriberManager extends AbstractQueueManager<DurableSubscriberConfig> 

implements SubscriberManagerMBean, QueueRegistry
{
    public SubscriberManager(MQServer server) {
        super(server, "SubscriberManager");
    }

    @Override
    protected ObjectName getObjectName(MBeanServer mbs, ObjectName name) throws Exception {
        return SubscriberManagerMBean.OBJECT_NAME;
    }

    @Override
    public DurableSubscriberConfig getConfig(String name) {
        // Scans every Queue resource. The first one with Subscriber type and the given name is
        // cast to DurableSubscriberConfig; if none matches, null is returned.
        for (final ResourceConfig c : getResources(ResourceType.Queue).values()) {
            QueueConfig qc = (QueueConfig) c;
            if (qc.getQueueType().equals(getQueueType()) && qc.getName().equals(name)) {
                return (DurableSubscriberConfig) qc;
            }
        }
        return null;
    }

    @Override
    public List<DurableSubscriberConfig> getConfigs() {
        final Map<?, ? extends ResourceConfig> configMap = getResources(ResourceType.Queue);
        // A fresh list is built on each call, so callers may change it without touching the
        // resource map.
        List<DurableSubscriberConfig> ds = new ArrayList<DurableSubscriberConfig>();
        for (final ResourceConfig c : configMap.values()) {
            QueueConfig qc = (QueueConfig) c;
            if (qc.getQueueType().equals(getQueueType())) {
                ds.add((DurableSubscriberConfig) qc);
            }
        }
        return ds;
    }

    @Override
    public QueueType getQueueType() {
        return QueueType.Subscriber;
    }

    @Override
    public ObjectName createQueueByTemplate(String queueType, String queueName,
                                            String templateQueueName, boolean deleteable,
                                            String msgSelector) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public ObjectName[] getQueues() {
        // Passing false selects non-system queues, while getSystemQueues passes true; both are
        // filtered by the Subscriber type.
        return getQueues(getQueueType(), false);
    }

    @Override
    public ObjectName[] getSystemQueues() {
        return getQueues(getQueueType(), true);
    }

    @Override
    public MessageQueue getMessageQueue(String name) {
        LocalQueue p;

        try {
            // Looks the subscription up through MQServer.getInstance(). A missing subscription and
            // a MessageQueueException both yield null.
            DurableSubscription s = MQServer.getInstance().getTopicManager().getSubscribe(name);
            if (s != null) {
                p = s.getDurableQueue();
            } else {
                p = null;
            }

        } catch (MessageQueueException x) {
            p = null;
        }
        return p;
    }

    @Override
    public boolean existQueue(String name) {
        try {
            // Mirrors getMessageQueue: a subscription must exist for the name, and a lookup
            // failure counts as absent.
            return MQServer.getInstance().getTopicManager().getSubscribe(name) != null;
        } catch (MessageQueueException e) {
            return false;
        }
    }
}
