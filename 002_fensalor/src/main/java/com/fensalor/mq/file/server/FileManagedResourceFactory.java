/*
 * Registers a management MBean for one file pool configuration: the config must be a
 * FilePoolConfig, its pool type selects a local or remote managed wrapper built around the
 * resource manager, and that wrapper is registered with the resource manager under the config's
 * own object name, whose instance is returned.
 */
package com.fensalor.mq.file.server;

import com.fensalor.mq.config.ManagedResourceFactory;
import com.fensalor.mq.config.file.FilePoolConfig;
import com.fensalor.mq.config.file.LocalFilePoolConfig;
import com.fensalor.mq.config.file.PoolType;
import com.fensalor.mq.config.file.RemoteFilePoolConfig;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.file.server.manage.ManagedLocalFilePool;
import com.fensalor.mq.file.server.manage.ManagedRemoteFilePool;
import com.fensalor.mq.resource.ResourceManager;

import javax.management.ObjectInstance;

/**
 * Register MBean for the definite FilePoolConfig
 */
public class FileManagedResourceFactory extends ManagedResourceFactory {

    public FileManagedResourceFactory(final ResourceManager resourceMgr) {
        super(resourceMgr);
    }

    @Override
    public ObjectInstance registerMBean(ResourceConfig rc) throws Exception {
        // Rejects any other ResourceConfig with a plain Exception before the cast below could
        // fail.
        if (!(rc instanceof FilePoolConfig)) {
            throw new Exception("The config is not a file pool config.");
        }
        FilePoolConfig fc = (FilePoolConfig) rc;
        PoolType type = fc.getPoolType();
        // Only Local and Remote are handled; the casts assume a config reporting Local is a
        // LocalFilePoolConfig and one reporting Remote is a RemoteFilePoolConfig.
        if (type.equals(PoolType.Local)) {
            ManagedLocalFilePool resource = new ManagedLocalFilePool(resourceMgr, (LocalFilePoolConfig) fc);
            return this.resourceMgr.registerMBean(resource, fc.getObjectName());
        } else if (type.equals(PoolType.Remote)) {
            ManagedRemoteFilePool resource = new ManagedRemoteFilePool(resourceMgr, (RemoteFilePoolConfig) fc);
            return this.resourceMgr.registerMBean(resource, fc.getObjectName());
        } else {
            throw new Exception("Unsupported pool type:" + fc.getPoolType());
        }
    }
}
