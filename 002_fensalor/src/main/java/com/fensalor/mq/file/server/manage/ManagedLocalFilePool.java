/*
 * Acts as the MBean for one Local pool, built on ManagedFilePool. On its first start it creates
 * the LocalFilePool through the LocalFilePoolManager. Each start writes back a modified config,
 * copies the config values onto the pool, starts the pool and adds it to the manager's live map.
 * Stopping takes the pool off the map before stopping it. Removing stops and deletes the pool,
 * unregisters the MBean and drops its config.
 */
package com.fensalor.mq.file.server.manage;

import com.fensalor.mq.config.file.LocalFilePoolConfig;
import com.fensalor.mq.config.file.PoolType;
import com.fensalor.mq.file.server.pool.LocalFilePool;
import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.resource.ResourceManager;

public class ManagedLocalFilePool extends ManagedFilePool<LocalFilePoolConfig> implements ManagedLocalFilePoolMBean {

    public static final String J2EE_TYPE = "MQLocalFilePool";
    private LocalFilePool pool;

    public ManagedLocalFilePool(ResourceManager manager, LocalFilePoolConfig config) {
        super(PoolType.Local, manager, config);
    }

    @Override
    protected void startService() throws Exception {
        super.startService();
        LocalFilePoolManager localFilePoolMgr = ftService.getLocalFilePoolMgr();
        if (pool == null) {
            // This runs only while the field is null, so a restart reuses the stored pool. The
            // create call refuses a name that is already live, which is why stop must take the
            // pool off the map.
            pool = localFilePoolMgr.createLocalFilePool(getName());
            setPool(pool);
        }

        // The flag is cleared once the config has been handed to the service, so each change is
        // written only once.
        if (isModified) {
            ftService.addConfig(config);
            isModified = false;
        }

        pool.setDelete(this.isDelete());
        pool.setReceiveTimes(this.getReceiveTimes());
        // Shifting left by 20 multiplies by 1048576, so a configured maximum of 5 becomes 5242880.
        pool.setPoolMaxSize(this.getMaxSize() << 20);
        // Shifting by 10 multiplies by 1024 in int arithmetic, so a message size of 4 becomes
        // 4096.
        pool.setMsgSize(this.getMsgSize() << 10);
        pool.setBlocking(this.getBlocking());
        pool.start();
        // The pool is added only after start succeeds, so a pool whose start throws never appears
        // in the manager's map.
        localFilePoolMgr.addFilePool(pool);
    }

    @Override
    protected void stopService() throws Exception {
        if (pool != null) {
            // Removing the pool from the map first means the manager stops handing it out while it
            // is stopping.
            ftService.getLocalFilePoolMgr().removeFilePool(pool);
            pool.stop();
        }

        if (isModified) {
            ftService.addConfig(config);
            isModified = false;
        }
    }

    @Override
    protected synchronized void removeService() throws Exception {
        stop();
        if (pool != null) {
            pool.delete();
        }
        getMBeanServer().unregisterMBean(getObjectName());
        ftService.removeConfig(config);
        isModified = false;
        // Clearing the field means a later start creates a fresh pool instead of reusing the
        // deleted one.
        pool = null;
    }

    public LocalFilePool getLocalFilePool() {
        return pool;
    }

    public boolean isDelete() {
        return config.isDelete();
    }

    public void setDelete(boolean newDelete) {
        boolean oldDelete = config.isDelete();
        if (oldDelete != newDelete) {
            config.setDelete(newDelete);
            sendAttributeChangeNotification("Delete", oldDelete, newDelete);
        }
    }

    public int getReceiveTimes() {
        return config.getReceiveTimes();
    }

    public void setReceiveTimes(int newReceiveTimes) {
        int oldReceiveTimes = config.getReceiveTimes();
        if (oldReceiveTimes != newReceiveTimes) {
            config.setReceiveTimes(newReceiveTimes);
            sendAttributeChangeNotification("ReceiverTimes", oldReceiveTimes, newReceiveTimes);
        }
    }

    public long getMessageCount() throws Exception {
        throw new UnsupportedOperationException("FilePool unsuppoeted the operation.");
    }

    public boolean isDestinationManaged(AMQDestination destination) {
        return this == destination;
    }

    /**
     * AMQDestination and FilePool have not relationship
     */
    public AMQDestination getDestination() {
        throw new UnsupportedOperationException("getDestination");
    }
}
