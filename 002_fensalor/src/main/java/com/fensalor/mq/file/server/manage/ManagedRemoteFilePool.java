/*
 * Acts as the MBean for one Remote pool, built on ManagedFilePool, with forward destinations and a
 * message priority added to the shared attributes. Start, stop and remove follow the same order as
 * the local variant. The first start creates the RemoteFilePool through the RemoteFilePoolManager.
 * Each start writes back a modified config, copies the config onto the pool, starts it and adds it
 * to the live map. Stopping removes the pool from the map before stopping it. Destination edits
 * act on the config and send notifications, and the pool is given the config's destination list at
 * each start.
 */
package com.fensalor.mq.file.server.manage;

import com.fensalor.mq.config.file.FilePoolForwardDestination;
import com.fensalor.mq.config.file.PoolType;
import com.fensalor.mq.config.file.RemoteFilePoolConfig;
import com.fensalor.mq.file.server.pool.RemoteFilePool;
import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.resource.ResourceManager;

import java.util.List;

public class ManagedRemoteFilePool extends ManagedFilePool<RemoteFilePoolConfig> implements ManagedRemoteFilePoolMBean {

    public static final String J2EE_TYPE = "MQLocalFilePool";
    private RemoteFilePool pool;

    public ManagedRemoteFilePool(ResourceManager manager, RemoteFilePoolConfig config) {
        super(PoolType.Remote, manager, config);
    }

    @Override
    protected void startService() throws Exception {
        super.startService();
        RemoteFilePoolManager remoteFilePoolMgr = ftService.getRemoteFilePoolMgr();
        if (pool == null) {
            // This runs only on the first start or after removal, and the manager refuses the name
            // if it is already in its live map.
            pool = remoteFilePoolMgr.createRemoteFilePool(getName());
            setPool(pool);
        }

        // The modified config is handed back to the service once, then the flag is cleared.
        if (isModified) {
            ftService.addConfig(config);
            isModified = false;
        }
        // Destinations and priority are read from the config each time the pool starts.
        pool.setDestinations(getDestinations());
        // Uses the same scaling as the local pool: the maximum size is multiplied by 1048576 and
        // the message size by 1024, so 2 becomes 2048.
        pool.setPoolMaxSize(this.getMaxSize() << 20);
        pool.setMsgSize(this.getMsgSize() << 10);
        pool.setMsgPriority(getMsgPriority());
        pool.setBlocking(this.getBlocking());
        pool.start();
        // The pool enters the manager's map only after its start has succeeded.
        remoteFilePoolMgr.addFilePool(pool);
    }

    @Override
    protected void stopService() throws Exception {
        if (pool != null) {
            // Taking the pool off the map before stopping it means the manager no longer lists it.
            ftService.getRemoteFilePoolMgr().removeFilePool(pool);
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
        // Cleared so that a later start builds a new pool.
        pool = null;
    }

    public List<FilePoolForwardDestination> getDestinations() {
        return config.getDestinations();
    }

    public void setDestinations(List<FilePoolForwardDestination> newDestinations) {
        List<FilePoolForwardDestination> oldDestinations = config.getDestinations();
        config.setDestinations(newDestinations);
        // Unlike the other setters, this one sends the notification even when the new list equals
        // the old one.
        sendAttributeChangeNotification("Destinations", "java.util.List", oldDestinations, newDestinations);
    }

    public boolean removeDestination(FilePoolForwardDestination destination) {
        List<FilePoolForwardDestination> oldDestinations = config.getDestinations();
        // A notification is sent only when the config reports that the list changed; otherwise
        // false is returned and nothing is sent.
        if (config.removeDestination(destination)) {
            sendAttributeChangeNotification("Destinations", "java.util.List", oldDestinations, config.getDestinations());
            return true;
        }
        return false;
    }

    public boolean addDestination(FilePoolForwardDestination destination) {
        List<FilePoolForwardDestination> oldDestinations = config.getDestinations();
        // As with removal, the notification is sent only when the config accepts the addition.
        if (config.addDestination(destination)) {
            sendAttributeChangeNotification("Destinations", "java.util.List", oldDestinations, config.getDestinations());
            return true;
        }
        return false;
    }

    public int getMsgPriority() {
        return config.getMsgPriorty();
    }

    public void setMsgPriority(int newMsgPriority) {
        // The priority is widened to long for the comparison and the notification, as with the
        // other int attributes.
        long oldMsgPriority = config.getMsgPriorty();
        if (oldMsgPriority != newMsgPriority) {
            config.setMsgPriorty(newMsgPriority);
            sendAttributeChangeNotification("MessagePriority", oldMsgPriority, newMsgPriority);
        }
    }

    public long getMessageCount() throws Exception {
        // Returns 0 without consulting the pool.
        return 0L;
    }

    public boolean isDestinationManaged(AMQDestination destination) {
        return this == destination;
    }

}
