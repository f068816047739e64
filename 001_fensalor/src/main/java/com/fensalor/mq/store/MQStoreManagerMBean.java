package com.fensalor.mq.store;

import com.fensalor.mq.manager.MQManagerMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.ObjectName;

/**
 * MQStoreManager MBean.
 */
public interface MQStoreManagerMBean extends MQManagerMBean {
    /**
     * 配置文件。
     * @return 配置文件。
     */
    String getConfigFile();

    /**
     * 设置配置文件。
     * @param configFile 配置文件。
     */    
    void setConfigFile(String configFile);

    /**
     * 取存储提供者的ObjectName。
     * @param name 存储提供者名。
     * @return ObjectName。
     */
    ObjectName getProviderObjectName(String name);

    /**
     * 取存储提供者的类型。
     * @param name 存储提供者的ObjectName。
     * @return 存储提供者的存储类型。
     */
    StoreProviderType getStoreProviderType(ObjectName name);

    /**
     * 取所有存储提供者的名字。
     * @return 所有存储提供者的名字。
     */    
    Set<String> getProviderNames();

    /**
     * 取所有存储管理者的名字
     * @param permanent true表示取持久存储管理者。
     *                  false表示取缓存存储管理者。
     *                  null表示取所有存储管理者
     * @return  所有存储提供者的名字。
     */
    Set<String> getProviderNames(Boolean permanent);
    /**
     * 取特定类型的存储提供者名字。
     * @param type 存储提供者的类型。
     * @return 该类型的存储提供者名字。
     */    
    Set<String> getProviderNames(String type);
    
    /**
     * 取所有存储管理者的ObjectName。
     * @return 所有存储管理者的ObjectName。
     */       
    Set<ObjectName> getProvidersObjectName();

    /**
     * 取所有存储管理者的名字。
     * @returns 各类型的存储管理者的名字。
     *  key: 类型。
     *  value: 该类型的所有持久提供者名字。
     */ 
    Properties getTypes();

    /**
     * 创建一个存储提供者。
     * @param spc 存储提供者设置属性。
     * @return 存储提供者的ObjectName。
     */
    ObjectName createStoreProvider(StoreProviderConfig spc) throws Exception;

    /**
     * 取存储提供者的设置属性。
     * @param providerName 存储提供者名称。
     * @return 存储提供者设置属性。
     */    
    StoreProviderConfig viewMQStoreProvider(String providerName) throws Exception;

    /**
     * 删除存储提供者。
     * @param providerName 存储提供者名称。
     * @return 存储提供者设置属性。
     */
    StoreProviderConfig removeStoreProvider(String providerName) throws Exception;
    
    /**
     * 取JDBC脚本文件名。
     * @return 脚本文件名列表。
     */
    List<String> getJdbcScriptFiles();
    
    /**  默认jdbc 脚本路径 */
    String JDBC_SCRIPT_DIR = "dbscript/";

    /**
     * Service name used to build OBJECT_NAME; changing it changes the registered MBean name.
     */
    String SERVICE_NAME = "MQStoreManager";
    
    /**
     * Built once when the interface is initialised, from the manager type and SERVICE_NAME.
     */
    ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, SERVICE_NAME);
}
