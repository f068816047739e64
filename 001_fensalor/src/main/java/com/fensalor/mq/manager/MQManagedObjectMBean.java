/*
 * Management interface for managed objects: name, parent and child links in the MBean tree, state
 * as text, logger name and restart.
 */
package com.fensalor.mq.manager;

import com.fensalor.mq.container.MQStateManageable;

import javax.management.ObjectName;

public interface MQManagedObjectMBean extends MQStateManageable {

    ObjectName getObjectName();

    boolean isStateManageable();

    ObjectName getParent();

    ObjectName[] getChildren();

    String getStateString();

    String getLoggerName();

    void restart() throws Exception;
}
