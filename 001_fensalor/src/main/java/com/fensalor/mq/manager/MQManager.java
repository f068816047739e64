/*
 * Base for manager MBeans that act on other registered objects by name. The start, stop, restart
 * and remove operations are forwarded through the micro container as zero-argument MBean
 * operations on the target. getObjectNames looks up registered names by type. Subclasses must
 * supply their own naming.
 */
package com.fensalor.mq.manager;

import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.server.MQRegistryMBean;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public abstract class MQManager extends MQManagedObject implements MQManagerMBean {
    private static final long serialVersionUID = 3854982934402788404L;

    protected MQManager() {
        super("MQManager", null);
    }

    protected MQManager(String type, String name, ObjectName parent) {
	super(type, name, parent);
    }

    public MQManager(String name) {
	super("MQManager", name);
    }

    /**
     * Returns the registry's name whatever parent a constructor was given, so the Parent attribute
     * of every manager points at the registry.
     */
    @Override
    public ObjectName getParent() {
        return MQRegistryMBean.OBJECT_NAME;
    }

    protected MQManager(String type, String name) {
	super(type, name, (ObjectName)null);
    }

    // Invoke the "restart" method through the container
    public void restart(ObjectName objectName) throws Exception {
        // getMQMicroContainer stays null until onEnter runs, so these forwarding calls need the
        // object to have entered a container first.
        getMQMicroContainer().invoke(objectName, "restart", new Object[0], new String[0]);
    }

    // Invoke the "start" method through the container
    public void start(ObjectName objectName) throws Exception {
        getMQMicroContainer().invoke(objectName, "start", new Object[0], new String[0]);
    }

    // Invoke the "stop" method through the container
    public void stop(ObjectName objectName) throws Exception {
        getMQMicroContainer().invoke(objectName, "stop", new Object[0], new String[0]);
    }

    // Invoke the "remove" method through the container
    public void remove(ObjectName objectName) throws Exception {
        getMQMicroContainer().invoke(objectName, "remove", new Object[0], new String[0]);
    }

    /**
     * Re-declared abstract, so each concrete manager picks its own registered name; preRegister
     * calls it with the server and the requested name, which may be null.
     */
    protected abstract ObjectName getObjectName(MBeanServer server, ObjectName objectName) throws Exception;

    public Set<ObjectName> getObjectNames(MQType type){
        // getMBeanServer searches the container once one has been entered, and otherwise the
        // server recorded in preRegister.
        return MBeanUtils.queryObjectName(type, null, this.getMBeanServer());
    }
}
