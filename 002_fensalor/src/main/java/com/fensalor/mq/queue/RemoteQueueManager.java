/*
 * Registry for Remote-type queues that reuses AbstractQueueManager's queue handling and supplies
 * only its type, JMX name and parent.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.RemoteQueueConfig;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MQServerMBean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class RemoteQueueManager extends AbstractQueueManager<RemoteQueueConfig> implements
    RemoteQueueManagerMBean {

    @Override
    protected ObjectName getObjectName(MBeanServer mbs, ObjectName name) throws Exception {
        // The JMX name is fixed to the MBean constant; the suggested name argument is ignored.
        return RemoteQueueManagerMBean.OBJECT_NAME;
    }

    protected RemoteQueueManager(MQServer server) {
        super(server, "RemoteQueueManager");
    }

    @Override
    public ObjectName getParent() {
        // Places this manager under the server MBean.
        return MQServerMBean.OBJECT_NAME;
    }

    @Override
    public QueueType getQueueType() {
        return QueueType.Remote;
    }
}
