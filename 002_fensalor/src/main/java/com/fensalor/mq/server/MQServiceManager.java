/*
 * Starts and stops the services listed in a separate service config file, using a config lifecycle
 * obtained from the ConfigManager that is looked up in the micro container. startService registers
 * an item describing that file only while no lifecycle is held, then parses it and creates and
 * registers the service configs. Each later start only restarts the lifecycle and its updates.
 * stopService reverses those two steps in the opposite order. preDeregister unregisters, releases
 * and drops the lifecycle, so the next start parses the file again. The inner callback sends MBean
 * registration to the same container.
 */
package com.fensalor.mq.server;

import com.fensalor.logging.Logger;
import com.fensalor.mq.config.base.ConfigManager;
import com.fensalor.mq.config.base.ConfigManagerMBean;
import com.fensalor.mq.config.service.MQServiceConfig;
import com.fensalor.mq.config.service.RegistrationCallback;
import com.fensalor.mq.container.MQContainerException;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.mq.mbeans.MQType;

import java.util.LinkedList;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Lookup and create MQServiceConfig from config
 * start MQService from container
 */
public class MQServiceManager extends MQManager implements MQServiceManagerMBean {

    private static final long serialVersionUID = -2128733253364069084L;

    private String serviceConfigFile;

    /**
     * Null before the first start and after preDeregister; whether it is null decides if
     * startService parses and registers the configs again.
     */
    private MQConfigLifecycle mqServiceLifecycle;

    public MQServiceManager() {
        super("MQServiceManager");
    }

    /**
     * Describes the service file to the config manager: the root tag is MQServices, each entry is
     * MQService, and the logger is the outer manager's. The file name is read from
     * serviceConfigFile each time it is asked for.
     */
    class MQServiceMQConfigItem implements MQConfigItem {

        @Override
        public DtdDefination getDtdDefination() {
            return new DefaultDtdDefination() {
                public String getRootTagName() {
                    return "MQServices";
                }

                public String getItemTagName() {
                    return "MQService";
                }
            };
        }

        @Override
        public String getFileName() {
            return serviceConfigFile;
        }

        @Override
        public Logger getLogger() {
            return MQServiceManager.this.getLogger();
        }

        @Override
        public String getClassName() {
            return null;
        }

    }

    protected void startService() throws Exception {
        ConfigManager configManager = getMQMicroContainer().getMBeanInterface(ConfigManagerMBean.OBJECT_NAME,
                ConfigManager.class);
        // Fails early with a clear message instead of a NullPointerException on the registration
        // call below.
        if (configManager == null) {
            throw new Exception("ConfigManager is null ");
        }
        // Runs only on the first start or after preDeregister; a stop then start reuses the
        // configs already parsed and registered.
        if (mqServiceLifecycle == null) {
            mqServiceLifecycle = configManager.registerMQConfigItem(new MQServiceMQConfigItem());
            mqServiceLifecycle.parse(); // create mqservice config after parse
            // Needs the configs that parse() has just built, so it must follow it.
            mqServiceLifecycle.createAndRegister();
        }
        // Runs on every start, so start and startUpdate also run again after each stopService.
        mqServiceLifecycle.start();
        mqServiceLifecycle.startUpdate();
    }

    protected void stopService() throws Exception {
        if (mqServiceLifecycle != null) {
            // Updates are stopped before the services stop, the reverse of the start order.
            mqServiceLifecycle.stopUpdate();
            mqServiceLifecycle.stop(true);
        }
    }

    public void preDeregister() throws Exception {
        if (mqServiceLifecycle != null) {
            // Clearing the field after release makes a later startService register a new config
            // item and read the file again.
            mqServiceLifecycle.unregister(true);
            mqServiceLifecycle.release();
            mqServiceLifecycle = null;
        }
    }

    public ObjectName getParent() {
        return MQRegistryMBean.OBJECT_NAME;
    }

    /**
     * Ignores both arguments, so the manager is always registered under its fixed OBJECT_NAME.
     */
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
        return OBJECT_NAME;
    }

    public String getServiceConfigFile() {
        return serviceConfigFile;
    }

    public void setServiceConfigFile(String serviceConfigFile) {
        this.serviceConfigFile = serviceConfigFile;
    }

    /**
     * Lets config code register and unregister MBeans through this manager's container and not the
     * MBean server directly.
     */
    protected class MQServiceRegistrationCallback implements RegistrationCallback {
        public MQServiceRegistrationCallback() {
        }

        public ObjectInstance register(Object mbean, ObjectName mbeanName) throws MQContainerException {
            return getMQMicroContainer().registerMBean(mbean, mbeanName);
        }

        public void unRegister(ObjectName mbeanName) throws MQContainerException {
            getMQMicroContainer().unregisterMBean(mbeanName);
        }
    }

    /**
     * Starts the services in list order; the first failure is thrown at once, and the services
     * after it are not started. An empty list does nothing.
     */
    public void startMQService(LinkedList<? extends MQServiceConfig> serviceConfigs) throws Exception {
        for (MQServiceConfig serviceCfg : serviceConfigs) {
            try {
                getMQMicroContainer().startMBean(serviceCfg.getObjectName());
            } catch (Exception e) {
                throw e;
            }
        }
    }

    @Override
    public Set<ObjectName> getMQServiceObjectNames() {
        // Asks the inherited lookup for names of type MQService only.
        return getObjectNames(MQType.MQService);
    }

}
