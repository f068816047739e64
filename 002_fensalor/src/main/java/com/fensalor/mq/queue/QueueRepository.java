/*
 * Holds one QueueRegistry per QueueType and answers name lookups by asking each registry in turn.
 * The constructor registers ten built-in managers. addRegistry refuses a second registry for a
 * type that is already present.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.server.MQServer;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QueueRepository {
    private final Map<QueueType, QueueRegistry> registries =
        new ConcurrentHashMap<QueueType, QueueRegistry>();

    private final MQServer server;

    public QueueRepository(MQServer server) {
        this.server = server;
        addRegistry(new LocalQueueManager(server));
        addRegistry(new RemoteQueueManager(server));
        addRegistry(new TemplateQueueManager());
        addRegistry(new ForwardQueueManager(server));
        addRegistry(new DynamicQueueManager<>(server));
        addRegistry(new TemporaryQueueManager<>(server));
        addRegistry(new DeadLetterQueueManager(server));
        addRegistry(new SubscriberManager(server));
        addRegistry(new TemporarySubscriberManager(server));
        addRegistry(new ClusterTransmitQueueManager(server));
    }

    public boolean existQueue(final String name) throws DestinationException {
        // ConcurrentHashMap iteration order is unspecified, so when several registries know the
        // same name there is no fixed order in which they are asked. Here only the true or false
        // result matters.
        for (final QueueRegistry q : registries.values()) {
            if (q.existQueue(name)) {
                return true;
            }
        }
        return false;
    }

    public MessageQueue getMessageQueue(final String name) {
        for (final QueueRegistry q : registries.values()) {
            if (q.getQueueType() == QueueType.Template) {
                continue;
            }
            // Template registries are skipped above, and only AbstractQueueManager instances can
            // hand out a MessageQueue. If none match, null is returned.
            if (q.existQueue(name) && q instanceof AbstractQueueManager<?>) {
                return ((AbstractQueueManager<?>) q).getMessageQueue(name);
            }
        }
        return null;
    }

    private void addRegistry(QueueRegistry registry) {
        // A duplicate type throws IllegalArgumentException, which aborts the constructor.
        if (registries.containsKey(registry.getQueueType())) {
            throw new IllegalArgumentException("unable to register QueueRegistry" + " due to QueueType " +
                                               registry.getQueueType() + " exists");
        }
        registries.put(registry.getQueueType(), registry);
    }

    public QueueRegistry getQueueRegistry(QueueType type) {
        return registries.get(type);
    }

    /**
     * Returns the map's live values view, so later changes to the map show through it.
     */
    public Collection<QueueRegistry> getQueueRegistry() {
        return registries.values();
    }
}
