/*
 * Combines the queue and dispatcher management views and adds a running-state flag.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.AbstractLocalQueueConfig;

public interface ManagedLocalQueueMBean<T extends AbstractLocalQueueConfig> extends ManagedQueueMBean<T>, ManagedDispatcherMBean {
    boolean isRunning();
}
