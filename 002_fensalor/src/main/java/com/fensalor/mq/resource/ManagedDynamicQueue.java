/*
 * Local-queue MBean for dynamic-queue configs; at construction it takes the server's dynamic queue
 * manager and otherwise inherits all local-queue behaviour.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.DynamicQueueConfig;
import com.fensalor.mq.queue.DynamicQueueManager;

public class ManagedDynamicQueue<T extends DynamicQueueConfig> extends ManagedLocalQueue<T> implements ManagedDynamicQueueMBean<T> {
    private final DynamicQueueManager mgr;

    public ManagedDynamicQueue(ResourceManager resourceMgr, T config) {
	super(resourceMgr, config);
	this.mgr = server.getDynamicQueueManager();
    }
}
