/*
 * Presents temporary subscribers as a queue manager over the shared resource registry. A single
 * config is read back from one subscriber's MBean, found through an object name derived from the
 * destination name. The full list comes from filtering all queue resources down to the
 * TemporarySubscriber type. Queue listings are split into ordinary and system queues of that type,
 * and creating a queue from a template is refused.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.config.resource.TemporarySubscriberConfig;
import com.fensalor.mq.resource.ManagedTemporarySubscriberMBean;
import com.fensalor.mq.server.MQServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Implementation of <code>TemporarySubscriberManagerMBean</code>.
 */
public class TemporarySubscriberManager
    extends AbstractQueueManager<TemporarySubscriberConfig>
    implements TemporarySubscriberManagerMBean, QueueRegistry {

    public TemporarySubscriberManager(final MQServer server) {
        super(server, "TemporarySubscriberManager");
    }

    @SuppressWarnings("unchecked")
    @Override
    public TemporarySubscriberConfig getConfig(String destinationName) {
        TemporarySubscriberConfig config = new TemporarySubscriberConfig(destinationName);
        // The proxy is looked up by object name, and the config returned comes from the managed
        // subscriber behind it, not from the name-only config built above.
        ManagedTemporarySubscriberMBean<TemporarySubscriberConfig> mor = 
            getMQMicroContainer().getMBeanInterface(config.getObjectName(), ManagedTemporarySubscriberMBean.class);
        return mor.getConfig();
    }

    /**
     * Returns the temporary subscriber configs defined.
     *
     * @return      the temporary subscriber configs
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<TemporarySubscriberConfig> getConfigs() {
        Map<String,ResourceConfig> resources = 
                getResources(ResourceType.Queue);
        List<TemporarySubscriberConfig> results = new ArrayList<>();
        for (ResourceConfig rc : resources.values()) {
            // Every queue resource is cast to QueueConfig, and the type check below keeps only
            // temporary subscriber entries, so an empty registry yields an empty list.
            QueueConfig qc = (QueueConfig)rc;
            if (qc.getQueueType().equals(getQueueType()))
                results.add((TemporarySubscriberConfig)qc);
        }
        return results;
    }

    /**
     * Returns the queue type.
     *
     * @return      the queue type
     */
    @Override
    public QueueType getQueueType() {
        return QueueType.TemporarySubscriber;
    }

    @Override
    public ObjectName createQueueByTemplate(String name, 
            String templateName, String locator, boolean restoreMessages, String templateId) throws Exception {
        // Always refused; TemporaryQueueManager builds temporary subscribers from a template
        // itself.
        throw new UnsupportedOperationException();
    }

    @Override
    public ObjectName[] getQueues() {
        return getQueues(getQueueType(), false);
    }

    @Override
    public ObjectName[] getSystemQueues() {
        // The boolean selects system queues; getQueues passes false to get the rest.
        return getQueues(getQueueType(), true);
    }

    @Override
    protected ObjectName getObjectName(MBeanServer mbs, ObjectName name) throws Exception {
        return TemporarySubscriberManagerMBean.OBJECT_NAME;
    }
}
