/*
 * Contract for a registry of one queue type: existence checks, queue creation from config, its
 * type and JMX name, and lifecycle start and stop.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.QueueType;

import javax.management.ObjectName;

public interface QueueRegistry {
    public boolean existQueue(String name);

    public <T extends QueueConfig> MessageQueue createQueue(T config) throws MessageQueueException;

    public QueueType getQueueType();

    public ObjectName getObjectName();

    public void start() throws Exception;

    public void stop() throws Exception;
}
