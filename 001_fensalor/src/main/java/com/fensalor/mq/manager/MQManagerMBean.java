/*
 * Management interface for managers: lifecycle operations on another MBean named by ObjectName,
 * plus a lookup of registered names by MQType.
 */
package com.fensalor.mq.manager;

import com.fensalor.mq.mbeans.MQType;

import java.util.Set;

import javax.management.ObjectName;

public interface MQManagerMBean extends MQManagedObjectMBean {

    void start(ObjectName name) throws Exception;

    void stop(ObjectName name) throws Exception;

    void restart(ObjectName name) throws Exception;

    void remove(ObjectName name) throws Exception;

    Set<ObjectName> getObjectNames(MQType type);
}
