/*
 * JMX service that owns the broker's ConfigManager and MQServiceManager and looks up registered
 * MBeans by MQType. startService creates and registers each child on its first run only, then
 * starts ConfigManager before MQServiceManager. stopService stops them in reverse order, and
 * preDeregister unregisters both. The most recently constructed registry is reachable through
 * getInstance.
 */
package com.fensalor.mq.server;

import com.fensalor.mq.config.base.ConfigManager;
import com.fensalor.mq.config.base.ConfigManagerMBean;
import com.fensalor.mq.manager.MQService;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MQRegistry extends MQService implements MQRegistryMBean {

    private MQServiceManager serviceMgr;

    /**
     * Set by each constructor call, so it refers to the latest instance. getInstance returns null
     * before any has been built.
     */
    private static MQRegistry instance;

    private ConfigManagerMBean configManager;

    public MQRegistry() {
        super("MQRegistry");

        instance = this;
    }

    @Override
    protected ObjectName getObjectName(MBeanServer mbeanServer, ObjectName objectName) {
        // Ignores the proposed name and always registers under the fixed OBJECT_NAME.
        return OBJECT_NAME;
    }

    public static MQRegistry getInstance() {
        return instance;
    }

    public ObjectName getParent() {
    	// startService reads the MQServiceFile attribute from the MBean with this name.
    	return getMQMicroContainer().getBootstrap().objectName();
    }

    @Override
    protected void startService() throws Exception {

        // The null checks make creation and registration happen only once. A later restart reuses
        // the already registered children and just starts them again.
        if(configManager == null) {
            configManager = new ConfigManager("ConfigManager");
            getMQMicroContainer().registerMBean(configManager, null);
        }

        if (serviceMgr == null) {
            // Register MQServiceManager
            serviceMgr = new MQServiceManager();
            String file = (String) getMQMicroContainer().getAttribute(getParent(), "MQServiceFile");
            // When the bootstrap attribute is null, the default "config/mq_service.xml" is used.
            serviceMgr.setServiceConfigFile(file != null ? file : "config/mq_service.xml");
            getMQMicroContainer().registerMBean(serviceMgr, null);
        }

        // Start order is ConfigManager, then MQServiceManager; stopService reverses this order.
        configManager.start();
        serviceMgr.start();
    }

    @Override
    protected void stopService() throws Exception {
        if(serviceMgr != null) {
            serviceMgr.stop();
        }

        if(configManager != null) {
            configManager.stop();
        }
    }

    @Override
    public void preDeregister() throws Exception {

        // Only children that startService created are unregistered, because a child that was never
        // built is still null.
        if(serviceMgr != null) {
            getMQMicroContainer().unregisterMBean(serviceMgr.getObjectName());
        }

        if(configManager != null) {
            getMQMicroContainer().unregisterMBean(configManager.getObjectName());
        }
    }

    /**
     * @see MQRegistryMBean#getObjectNames(MQType)
     */
    public Set<ObjectName> getObjectNames(MQType mqType){
        // The (String) cast selects which queryObjectName overload receives the null name.
        return MBeanUtils.queryObjectName(mqType, (String)null, null, getMQMicroContainer());
    }

    /**
     * @see MQRegistryMBean#getObjectName(MQType, String)
     */
    public ObjectName getObjectName(MQType mqType, String name){
        Set<ObjectName> s = MBeanUtils.queryObjectName(mqType, name, getMQMicroContainer());
        // With several matches, the element first in the set's array form is returned; with none,
        // the result is null.
        if(s.size() > 0){
            return s.toArray(new ObjectName[0])[0];
        }
        return null;
    }
}
