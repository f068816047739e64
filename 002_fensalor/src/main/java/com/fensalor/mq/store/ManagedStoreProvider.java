/*
 * Base class for store provider MBeans whose clean-before-start and lazy settings are kept in a
 * StoreProviderConfig set by the store manager. The getters return false until setConfig is
 * called, and the setters change the config and flag the manager for saving only when a config
 * exists and the value differs.
 */
package com.fensalor.mq.store;

import com.fensalor.mq.manager.MQRemovableObject;

public abstract class ManagedStoreProvider extends MQRemovableObject implements ManagedStoreProviderMBean {

    public static String MQ_TYPE = "StoreProvider";
    private StoreProviderConfig config;

    public ManagedStoreProvider(String subTypeName) {
        super(MQ_TYPE, subTypeName);
    }
    public ManagedStoreProvider(String type, String subTypeName) {
        super(type, subTypeName);
    }

    /**
     *  Clear the provider's data before starting
     */
    @Override
    public void cleanBeforeStart() {
    }

    public void setConfig(StoreProviderConfig config) {
        this.config = config;
    }

    @Override
    public void removeService() throws Exception {
        // The provider is stopped first, then the manager unregisters it and drops it from the
        // configuration, found by config name or else by the object name's name key.
        this.stop();
        MQStoreManagerMBean manager = getMQMicroContainer().getMBeanInterface(MQStoreManagerMBean.OBJECT_NAME,
                                                                              MQStoreManagerMBean.class);
        if (this.config==null) {
            manager.removeStoreProvider(getObjectName().getKeyProperty("name"));
        } else {
            manager.removeStoreProvider(this.config.getName());
        }
    }

    @Override
    public boolean getCleanBeforeStart() {
        if (this.config!=null) {
              return config.isCleanBeforeStart();
        }
        return false;
    }

    @Override
    public boolean getLazy() {
        if (this.config!=null) {
            return config.isLazy();
        }
        return false;
    }

    @Override
    public void setCleanBeforeStart(boolean cleanBeforeStart) {
         if (this.config!=null && config.isCleanBeforeStart()!=cleanBeforeStart) {
             this.config.setCleanBeforeStart(cleanBeforeStart);
             MQStoreManager.getInstance().triggerChanged();
         }
    }

    @Override
    public void setLazy(boolean lazy) {
        if (this.config!=null && config.isLazy()!=lazy) {
             this.config.setLazy(lazy);
             MQStoreManager.getInstance().triggerChanged();
        }
    }
}
