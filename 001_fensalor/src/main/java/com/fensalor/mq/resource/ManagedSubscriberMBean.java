/*
 * Subscriber management view for durable subscribers that adds the durable name.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.DurableSubscriberConfig;

public interface ManagedSubscriberMBean<T extends DurableSubscriberConfig> extends ManagedAbstractSubscriberMBean<T> {
    String getDurableName();
}
