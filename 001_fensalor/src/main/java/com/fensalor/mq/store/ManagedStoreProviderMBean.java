/*
 * Management view of a removable store provider: its storage type, the lazy and clean-before-start
 * flags, and an operation that clears the persistent area before start.
 */
package com.fensalor.mq.store;

import com.fensalor.mq.manager.MQRemovableObjectMBean;

/**
 * ManagedStoreProvider MBean.
 */
public interface ManagedStoreProviderMBean extends MQRemovableObjectMBean {
    /**
     * 取存储类型。
     */
    StoreProviderType getStoreType();
    
    void setLazy(boolean lazy);
    void setCleanBeforeStart(boolean clean);
    boolean getLazy();
    boolean getCleanBeforeStart();
    
    /** 启动前清除持久区内容 */
    void cleanBeforeStart();
}
