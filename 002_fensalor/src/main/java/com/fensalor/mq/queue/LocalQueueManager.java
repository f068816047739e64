/*
 * Registry of local queues that also resolves names of the form queue@router. getLocalQueue checks
 * that the part after '@' is this server's router name, looks up the part before it, and throws
 * DestinationException when either test fails. getMessageQueue turns that exception into null, so
 * base-class lookups such as getQueueConsumers accept both forms.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.LocalQueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MQServerMBean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class LocalQueueManager extends AbstractQueueManager<LocalQueueConfig> implements LocalQueueManagerMBean {

    protected LocalQueueManager(MQServer server) {
        this(server, "LocalQueueManager");
    }

    public LocalQueueManager(MQServer server, String name) {
        super(server, name);
    }

    @Override
    protected ObjectName getObjectName(MBeanServer s, ObjectName p) throws Exception {
        return LocalQueueManagerMBean.OBJECT_NAME;
    }

    @Override
    public ObjectName getParent() {
        return MQServerMBean.OBJECT_NAME;
    }

    public void removeLocalQueue(MessageQueue q) {
        // The two-argument remove drops the entry only while the name still maps to this very
        // queue, leaving any replacement registered under that name.
        queues.remove(q.getQueueName(), q);
    }

    // filter the msg queue according to locatRouter name
    public MessageQueue getLocalQueue(String destinationName) throws DestinationException {
        if (destinationName == null) {
            return null;
        }

        String queueName;
        // Example: 'orders@r1' on router r1 gives idx 6 and queue name 'orders'. Only the first
        // '@' splits, so a later one stays in the router part and fails the check.
        int idx = destinationName.indexOf('@');
        if (idx >= 0) { // qname@rname
            String localName = destinationName.substring(idx + 1);
            if (!server.getRouterName().equals(localName)) {
                throw new DestinationException("Failed to find the queue:" + destinationName);
            }
            queueName = destinationName.substring(0, idx);
        } else {
            queueName = destinationName;
        }

        MessageQueue q = queues.get(queueName);
        if (q == null) {
            throw new DestinationException("Failed to find the queue:" + destinationName);
        }
        return q;
    }

    @Override
    public boolean existQueue(String name) {
        // Matches the bare key only, so a queue@router name gives false here even when
        // getMessageQueue finds it.
        return queues.containsKey(name);
    }

    @Override
    public MessageQueue getMessageQueue(String name) {
        try {
            return getLocalQueue(name);
        } catch (DestinationException ignore) {
        }
        return null;
    }

    @Override
    public QueueType getQueueType() {
        return QueueType.Local;
    }
}
