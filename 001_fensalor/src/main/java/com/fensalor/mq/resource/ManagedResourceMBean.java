/*
 * Base management view of a named resource, with description, JNDI name and durable flag, typed
 * access to its config and a remove operation that may throw.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.AbstractResourceConfig;
import com.fensalor.mq.manager.MQRemovableObjectMBean;

public interface ManagedResourceMBean<T extends AbstractResourceConfig> extends MQRemovableObjectMBean {
    String getName();

    String getDescription();

    void setDescription(String description);

    String getJndiName();

    void setJndiName(String jndiName);

    boolean isDurable();

    void setDurable(boolean isDurable);

    T getConfig();

    void remove() throws Exception;
}
