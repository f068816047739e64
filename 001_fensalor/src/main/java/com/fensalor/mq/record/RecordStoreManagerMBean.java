/*
 * Management interface for the record store manager. It is registered under an ObjectName built
 * from the Manager type and its service name, and it lists, looks up, adds and removes record
 * store provider configurations, identified by a class name string.
 */
package com.fensalor.mq.record;

import com.fensalor.mq.config.record.RecordStoreConfig;
import com.fensalor.mq.manager.MQManagerMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.List;

import javax.management.ObjectName;

public interface RecordStoreManagerMBean extends MQManagerMBean {
    String SERVICE_NAME = "RecordStoreManager";

    ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, SERVICE_NAME);
    
    List<RecordStoreConfig> getReocrdStoreProviders();
    
    RecordStoreConfig getReocrdStoreProvider(String clazz);
    
    void addRecordStoreProvider(RecordStoreConfig config) throws Exception;
    
    boolean removeRecordStoreProvider(String clazz) throws Exception;
    
}
