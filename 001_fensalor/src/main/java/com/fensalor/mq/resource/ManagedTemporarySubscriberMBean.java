/*
 * Subscriber management view for temporary subscribers, adding no members.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.TemporarySubscriberConfig;

public interface ManagedTemporarySubscriberMBean<T extends TemporarySubscriberConfig> extends ManagedAbstractSubscriberMBean<T> {
}
