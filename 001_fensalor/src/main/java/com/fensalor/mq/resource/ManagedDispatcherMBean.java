/*
 * Management view of a dispatcher: lists its targets, adds and removes them by name and reads or
 * sets an integer policy; every member except getDispatchTargets may throw.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.DispatchTargetConfig;
import com.fensalor.mq.manager.MQManagedObjectMBean;

import java.util.List;

public interface ManagedDispatcherMBean extends MQManagedObjectMBean {
    List<DispatchTargetConfig> getDispatchTargets();

    void removeDispatchTarget(String name) throws Exception;

    void addDispatchTarget(String name, String value) throws Exception;

    void setDispatchPolicy(int policy) throws Exception;

    int getDispatchPolicy() throws Exception;
}
