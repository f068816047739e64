/*
 * Manages pools of the Remote type: it holds the live map of started remote pools, returns the
 * stored remote configs and creates ManagedRemoteFilePool MBeans. Creation checks for an existing
 * name, stores the config with the FileTransportService and registers the MBean. The pool itself
 * is created and mapped when that MBean starts.
 */
package com.fensalor.mq.file.server.manage;

import com.fensalor.mq.config.file.PoolType;
import com.fensalor.mq.config.file.RemoteFilePoolConfig;
import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.file.server.FileTransportService;
import com.fensalor.mq.file.server.pool.RemoteFilePool;
import com.fensalor.mq.resource.ResourceManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class RemoteFilePoolManager extends FilePoolManager<RemoteFilePoolConfig, RemoteFilePool> implements RemoteFilePoolManagerMBean {

    /**
     * Written by ManagedRemoteFilePool as it starts and stops.
     */
    private Map<String, RemoteFilePool> remoteFilePools = new ConcurrentHashMap<String, RemoteFilePool>();

    public RemoteFilePoolManager() {
        super("RemoteFilePoolManager");
    }

    @Override
    protected Map<String, RemoteFilePool> getFilePools() {
        return remoteFilePools;
    }

    @Override
    public List<RemoteFilePoolConfig> getFilePoolConfigs() {
        // The raw cast changes only the compile-time element type.
        return (List<RemoteFilePoolConfig>) (List) registry.getConfig(getPoolType());
    }

    @Override
    public PoolType getPoolType() {
        return PoolType.Remote;
    }

    @Override
    public ObjectName createFilePool(RemoteFilePoolConfig config) throws Exception {
        // Running pools and configured pools that are stopped are both detected.
        if (isFilePoolContains(config.getName()) || getFilePoolConfig(config.getName()) != null) {
            throw new FileStoreException("remote file pool already exists: " + config.getName());
        }
        ManagedRemoteFilePool pool = new ManagedRemoteFilePool(ResourceManager.getInstance(), config);
        // The config is stored before the MBean is registered, so it stays recorded even if
        // registration throws.
        FileTransportService.getInstance().addConfig(config);
        return getMQMicroContainer().registerMBean(pool, config.getObjectName()).getObjectName();
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName container) throws Exception {
        // Returns the fixed manager name; the arguments are not used.
        return RemoteFilePoolManagerMBean.OBJECT_NAME;
    }
}
