/*
 * Manages pools of the Local type: it keeps the live map of started local pools and creates new
 * local pool MBeans from configs. Creation refuses a name that is already live or configured. It
 * then records the config with the FileTransportService and registers a ManagedLocalFilePool under
 * the config's object name. Starting that MBean is what builds the pool and adds it to this
 * manager's map.
 */
package com.fensalor.mq.file.server.manage;

import com.fensalor.mq.config.file.LocalFilePoolConfig;
import com.fensalor.mq.config.file.PoolType;
import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.file.server.FileTransportService;
import com.fensalor.mq.file.server.pool.LocalFilePool;
import com.fensalor.mq.resource.ResourceManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class LocalFilePoolManager extends FilePoolManager<LocalFilePoolConfig, LocalFilePool> implements LocalFilePoolManagerMBean {

    /**
     * Filled and emptied by ManagedLocalFilePool as it starts and stops; the concurrent map lets
     * those calls come from different threads.
     */
    protected Map<String, LocalFilePool> localFilePools = new ConcurrentHashMap<String, LocalFilePool>();

    public LocalFilePoolManager() {
        super("LocalFilePoolManager");
    }

    @Override
    public PoolType getPoolType() {
        return PoolType.Local;
    }

    @Override
    protected Map<String, LocalFilePool> getFilePools() {
        return localFilePools;
    }

    @Override
    public ObjectName createFilePool(LocalFilePoolConfig config) throws Exception {
        // Registering a second MBean under the same pool name is refused here, whether a pool
        // with that name is already running or only configured.
        if (isFilePoolContains(config.getName())) {
            throw new FileStoreException("file pool already exists: " + config.getName());
        }
        for (LocalFilePoolConfig existing : getFilePoolConfigs()) {
            if (config.getName().equals(existing.getName())) {
                throw new FileStoreException("file pool already exists: " + config.getName());
            }
        }
        // The config is stored with the service before the MBean is registered, so it stays
        // recorded even if registration throws.
        ManagedLocalFilePool pool = new ManagedLocalFilePool(ResourceManager.getInstance(), config);
        FileTransportService.getInstance().addConfig(config);
        return getMQMicroContainer().registerMBean(pool, config.getObjectName()).getObjectName();
    }

    @Override
    public List<LocalFilePoolConfig> getFilePoolConfigs() {
        // The raw List cast only changes the compile-time element type; no element is checked at
        // runtime.
        return (List<LocalFilePoolConfig>) (List) registry.getConfig(getPoolType());
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName container) throws Exception {
        // Returns the fixed manager name; the server and container arguments are not used.
        return LocalFilePoolManagerMBean.OBJECT_NAME;
    }
}
