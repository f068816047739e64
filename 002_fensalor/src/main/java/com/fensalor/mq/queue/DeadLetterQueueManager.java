/*
 * Queue manager for dead-letter queues. All storage and lookup come from AbstractQueueManager, and
 * this class only sets the manager name, the DeadLetter queue type and its fixed MBean object
 * name.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.DeadLetterQueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.server.MQServer;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class DeadLetterQueueManager extends AbstractQueueManager<DeadLetterQueueConfig> implements
        DeadLetterQueueManagerMBean {

    public DeadLetterQueueManager(MQServer server) {
        super(server, "DeadLetterQueueManager");
    }

    @Override
    protected ObjectName getObjectName(MBeanServer s, ObjectName p) throws Exception {
        return DeadLetterQueueManagerMBean.OBJECT_NAME;
    }

    @Override
    public QueueType getQueueType() {
        return QueueType.DeadLetter;
    }

}
