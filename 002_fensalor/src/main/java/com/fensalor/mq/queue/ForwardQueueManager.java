/*
 * Queue manager for forward queues, reusing the registry and MBean handling of
 * AbstractQueueManager. It supplies only the Forward queue type, its MBean object name and the
 * server as parent. Its constructor is protected, so instances come from this package or a
 * subclass.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.ForwardQueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MQServerMBean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ForwardQueueManager extends AbstractQueueManager<ForwardQueueConfig> implements ForwardQueueManagerMBean {

    protected ForwardQueueManager(MQServer server) {
        super(server, "ForwardQueueManager");
    }

    @Override
    public ObjectName getParent() {
        return MQServerMBean.OBJECT_NAME;
    }

    @Override
    public QueueType getQueueType() {
        return QueueType.Forward;
    }

    @Override
    protected ObjectName getObjectName(MBeanServer s, ObjectName p) throws Exception {
        return ForwardQueueManagerMBean.OBJECT_NAME;
    }

}
