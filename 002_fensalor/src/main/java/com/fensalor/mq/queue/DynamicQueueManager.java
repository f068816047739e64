/*
 * Queue manager for dynamic queues, generic over the config type so subclasses can narrow it. The
 * second constructor lets such subclasses register under their own manager name while keeping the
 * Dynamic queue type unless they override getQueueType.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.DynamicQueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MQServerMBean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class DynamicQueueManager<T extends DynamicQueueConfig> extends AbstractQueueManager<T> implements
        DynamicQueueManagerMBean<T> {

    protected DynamicQueueManager(MQServer server) {
        super(server, "DynamicQueueManager");
    }

    protected DynamicQueueManager(MQServer server, String name) {
        super(server, name);
    }

    @Override
    public QueueType getQueueType() {
        return QueueType.Dynamic;
    }

    @Override
    public ObjectName getParent() {
        return MQServerMBean.OBJECT_NAME;
    }

    @Override
    protected ObjectName getObjectName(MBeanServer s, ObjectName p) throws Exception {
        return DynamicQueueManagerMBean.OBJECT_NAME;
    }
}
