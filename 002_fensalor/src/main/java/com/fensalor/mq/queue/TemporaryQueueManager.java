/*
 * Creates and tears down temporary queues and temporary subscribers for an MQServer, each built
 * from a template queue's config. Creation looks up the template, falling back to the server's
 * default temporary template when no template name is given. It then wraps the template config
 * under the new name, registers the managed resource as an MBean, starts it and returns its
 * destination as a LocalQueue. Removal unregisters the MBean through an object name derived from
 * the destination name and drops that name from the inherited queues map.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.TemporaryQueueConfig;
import com.fensalor.mq.config.resource.TemporarySubscriberConfig;
import com.fensalor.mq.resource.ManagedTemplateQueue;
import com.fensalor.mq.resource.ManagedTemporaryQueue;
import com.fensalor.mq.resource.ManagedTemporarySubscriber;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.server.MQServer;
import com.fensalor.util.Uuid;

import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class TemporaryQueueManager<T extends TemporaryQueueConfig>
        extends DynamicQueueManager<T>
        implements TemporaryQueueManagerMBean<T> {
    /**
     * Guards both create methods, so the duplicate-name check and the registration run as one step
     * relative to other creates on this manager.
     */
    private final Object lock = new Object();
    /**
     * Counter for generated subscriber names; the first name gets 0.
     */
    private final AtomicInteger nextNum = new AtomicInteger(0);

    public TemporaryQueueManager(MQServer server) {
        super(server, "TemporaryQueueManager");
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
        // Both arguments are ignored, and the fixed object name from the MBean interface is always
        // returned.
        return TemporaryQueueManagerMBean.OBJECT_NAME;
    }

    @Override
    public QueueType getQueueType() {
        return QueueType.Temporary;
    }

    /**
     * Creates and starts a temporary queue from the given template, or from the
     * server's default temporary template when none is given.
     */
    public LocalQueue createTemporaryQueue(String destinationName, String templateName) throws Exception {
        synchronized (lock) {
            // A name already present in the inherited queues map is rejected before any template
            // lookup or registration happens.
            if (queues.containsKey(destinationName))
                throw new MessageQueueException("The name of the trmporary queue is duplicate.");

            ManagedTemplateQueue template = server.getTemplateQueueManager().
                    getQueue(templateName == null ? server.getDefaultTempTemplateQueueName() : templateName);
            TemporaryQueueConfig setConfig = new TemporaryQueueConfig(template.getConfig(), destinationName);
            ManagedTemporaryQueue managedTemporaryQueue =
                    new ManagedTemporaryQueue(ResourceManager.getInstance(), setConfig);
            getMQMicroContainer().registerMBean(managedTemporaryQueue, setConfig.getObjectName());
            // Start is called only after MBean registration, and the destination returned below is
            // read from the started resource.
            managedTemporaryQueue.start();

            return (LocalQueue) managedTemporaryQueue.getDestination();
        }
    }

    public LocalQueue CreateTemporarySubscriber(Uuid uuid) throws Exception {
        // Example of a generated name: with the counter at 0 and a Uuid printing as u, the name is
        // tmp$subscriber$0$u. A null template is passed, so the default temporary template is
        // always used here.
        return createTemporarySubscriber(createTemorarySubscriberName() + "$" + uuid.toString(), null);
    }

    private LocalQueue createTemporarySubscriber(String destinationName, String templateName) throws Exception {
        synchronized (lock) {
            if (queues.containsKey(destinationName))
                throw new MessageQueueException("The name of the trmporary queue is duplicate.");

            ManagedTemplateQueue template =
                    server.getTemplateQueueManager().
                            getQueue(templateName == null ? server.getDefaultTempTemplateQueueName() :templateName);
            TemporarySubscriberConfig setConfig =
                    new TemporarySubscriberConfig(template.getConfig(), destinationName);
            ManagedTemporarySubscriber managedTemporarySubscriber =
                    new ManagedTemporarySubscriber(ResourceManager.getInstance(), setConfig);
            getMQMicroContainer().registerMBean(managedTemporarySubscriber, setConfig.getObjectName());
            managedTemporarySubscriber.start();
            
            return (LocalQueue) managedTemporarySubscriber.getDestination();
        }
    }

    private String createTemorarySubscriberName() {
        // getAndIncrement gives each caller a distinct number even outside the lock.
        return "tmp$subscriber$" + nextNum.getAndIncrement();
    }

    public void  removeTemporaryQueue(LocalQueue ld) {
        removeTemporaryQueue(ld.getQueueName());
    }

    public void removeTemporaryQueue(String destinationName) {
        // The config is built from the name alone, only to derive the object name to unregister.
        TemporaryQueueConfig setConfig = new TemporaryQueueConfig(destinationName);
        getMQMicroContainer().removeMBean(setConfig.getObjectName());
        queues.remove(destinationName);
    }

    public void removeTemporaySubscriber(LocalQueue ld) {
        // Mirrors removeTemporaryQueue, but derives the object name through
        // TemporarySubscriberConfig, the config type used when the subscriber was registered.
        TemporarySubscriberConfig setConfig = new TemporarySubscriberConfig(ld.getQueueName());
        getMQMicroContainer().removeMBean(setConfig.getObjectName());
        queues.remove(ld.getQueueName());
    }
}
