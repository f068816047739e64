/*
 * Runs a temporary queue as a LocalQueue whose message store comes from the server's temporary
 * queue manager. The first start creates the queue and store, and later restarts reuse them.
 * stopService unregisters the queue from the manager before stopping it. removeService also
 * deletes the queue.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.TemporaryQueueConfig;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.TemporaryQueueManager;
import com.fensalor.mq.store.MessageStore;

public class ManagedTemporaryQueue extends ManagedDynamicQueue<TemporaryQueueConfig> implements ManagedTemporaryQueueMBean<TemporaryQueueConfig> {
    private final TemporaryQueueManager tMgr;
    
    public ManagedTemporaryQueue(ResourceManager manager,
            TemporaryQueueConfig config) {
        super(manager, config);
        tMgr = server.getTemporaryQueueManager();
    }

    @Override
    protected void startService() throws Exception {
        String name = getName();
        // Created lazily, so a stop followed by a start keeps the same store and messages.
        if(this.queue == null) {
            MessageStore store = tMgr.createTemporaryMessageStore(name);
            this.queue = new LocalQueue(server, name, store);
        }
        initLocalQueueConfig(server, this.queue);
        this.queue.start();
        tMgr.addQueue(this.queue);
    }

    @Override
    protected void stopService() throws Exception {
        // The guard makes stopping safe when the queue was never started.
        if(server != null && this.queue != null) {
            tMgr.removeQueue(this.queue.getQueueName());
            this.queue.stop();
        }
    }

    public void removeService() throws Exception {
        getMQMicroContainer().unregisterMBean(objectName());
        stop();
        // Deletion comes after stop, so the queue is already out of the manager; it is skipped if
        // no queue was ever created.
        if(this.queue != null)
            this.queue.delete();
    }
}
