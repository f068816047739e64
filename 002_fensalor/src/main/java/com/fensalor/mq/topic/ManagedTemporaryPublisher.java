/*
 * Managed resource for a temporary topic that builds its own TopicBroker on a temporary message
 * store from the topic manager. Starting creates the broker once, applies local queue settings,
 * starts it and registers it with the topic manager; stopping unregisters it before stopping it;
 * removal unregisters the MBean, stops, then deletes the broker.
 */
package com.fensalor.mq.topic;

import com.fensalor.mq.config.resource.TemporaryPublisherConfig;
import com.fensalor.mq.config.resource.TopicType;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.store.MessageStore;

/**
 * 目标为临时主题的动态受管资源
 */
public class ManagedTemporaryPublisher extends ManagedTopic<TemporaryPublisherConfig> implements ManagedTemporaryPublisherMBean {
    public ManagedTemporaryPublisher(ResourceManager resMgr, TemporaryPublisherConfig config) {
        super(TopicType.TemporaryPublisher, resMgr, config);
    }

    @Override
    protected void startService() throws Exception {
        String topicName = getName();
        TopicManager topicManager = this.server.getTopicManager();
        // The broker and its store are created only on the first start and reused by later
        // restarts.
        if(this.broker == null){
            MessageStore store = topicManager.createTemporaryMessageStore(topicName);
            this.broker = new TopicBroker(this.server, topicName, store);
        }
        
        initLocalQueueConfig(this.server, this.broker.getLocalQueue());
        this.broker.start();
        // Registered only after starting, so the topic manager never holds a broker that has not
        // started.
        topicManager.addTopicBroker(this.broker);
    }
    
    @Override
    protected void stopService() throws Exception {
        // Stopping before any start does nothing.
        if (this.server == null || this.broker == null) {
            return;
        }

        this.server.getTopicManager().removeTopicBroker(this.broker);
        this.broker.stop();
    }
    
    @Override
    public void removeService() throws Exception {
        // The MBean is unregistered before the broker is stopped and deleted.
        this.getMQMicroContainer().unregisterMBean(this.objectName());
        this.stop();
        if(this.broker != null){
            this.broker.delete();
        }
    }
}
