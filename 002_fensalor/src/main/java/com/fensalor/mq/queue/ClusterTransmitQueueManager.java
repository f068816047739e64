/*
 * Queue manager for cluster-transmit queues. It reuses the registry and MBean logic of
 * AbstractQueueManager and only fixes the manager name, queue type and MBean object name.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.ClusterTransmitQueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MQServerMBean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ClusterTransmitQueueManager extends AbstractQueueManager<ClusterTransmitQueueConfig> implements
        ClusterTransmitQueueManagerMBean {

    public ClusterTransmitQueueManager(MQServer server) {
        super(server, "ClusterTransmitQueueManager");
    }

    @Override
    public ObjectName getParent() {
        return MQServerMBean.OBJECT_NAME;
    }

    @Override
    protected ObjectName getObjectName(MBeanServer s, ObjectName p) throws Exception {
        // Both arguments are ignored; the name is always the constant from the MBean interface.
        return ClusterTransmitQueueManagerMBean.OBJECT_NAME;
    }

    @Override
    public QueueType getQueueType() {
        return QueueType.ClusterTransmit;
    }
}
