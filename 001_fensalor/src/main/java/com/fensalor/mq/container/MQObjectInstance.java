/*
 * Pairs a JMX ObjectInstance, whose class name is taken from the object, with the registered
 * object itself. The field is transient, so a deserialized copy returns null from getInstance.
 */
package com.fensalor.mq.container;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class MQObjectInstance extends ObjectInstance {
    private static final long serialVersionUID = -6069537321569257934L;
    private transient Object instance;

    public MQObjectInstance(String objectName, Object instance) throws MalformedObjectNameException {
        super(objectName, instance.getClass().getName());
        this.instance = instance;
    }

    public MQObjectInstance(ObjectName name, Object instance) {
        super(name, instance.getClass().getName());
        this.instance = instance;
    }

    public Object getInstance() {
        return instance;
    }
}
