/*
 * Declares how to register an object as an MBean under a given name, returning its instance, and
 * how to unregister it by name; both report failure as MQContainerException.
 */
package com.fensalor.mq.config.service;

import com.fensalor.mq.container.MQContainerException;

import javax.management.ObjectInstance;
import javax.management.ObjectName;

public interface RegistrationCallback {

    /**
     * If existed, set attributes
     * @throws MQContainerException
     */
    public ObjectInstance register(Object mbean, ObjectName objectName)
            throws MQContainerException;
    public void unRegister(ObjectName objectName) throws MQContainerException;
}
