/*
 * Runs a temporary subscriber's LocalQueue through the server's temporary subscriber manager. It
 * creates a store only when no queue was supplied through setLocalQueue. stopService does nothing,
 * so stopping leaves the queue running and registered. Subscribed topics are kept in the config as
 * one comma-separated string.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.TemporarySubscriberConfig;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.TemporarySubscriberManager;
import com.fensalor.mq.store.MessageStore;

public class ManagedTemporarySubscriber<T extends TemporarySubscriberConfig> extends ManagedLocalQueue<T>
		implements ManagedTemporarySubscriberMBean<T> {

	public ManagedTemporarySubscriber(ResourceManager manager,
			T config) {
		super(manager, config);
	}

	@Override
	protected void startService() throws Exception {
		String name = getName();
		TemporarySubscriberManager temporarySubscriberManager = server
				.getTemporarySubscriberManager();
		if (this.queue == null) {
			MessageStore store = temporarySubscriberManager
					.createTemporaryMessageStore(name);
			this.queue = new LocalQueue(server, name, store);
		}
		initLocalQueueConfig(server, this.queue);
		this.queue.start();
		temporarySubscriberManager.addQueue(this.queue);

	}

	@Override
	protected void stopService() throws Exception {
		
	}

	/**
	 * A queue set before start is used as is, and startService then creates no new store for it.
	 */
	public void setLocalQueue(LocalQueue queue) {
		this.queue = queue;
	}
	
	public String getClientID(){
		return ((TemporarySubscriberConfig)this.config).getClientID();
	}
	
	public String getMessageSelector(){
		return ((TemporarySubscriberConfig)this.config).getMessageSelector();
	}
	
	/**
	 * 获取topic数组
	 */
	public String[] getTopicNames(){
		String topics = ((TemporarySubscriberConfig)this.config).getTopics();
		// For "a,b" this returns ["a","b"]; spaces are not trimmed, so "a, b" yields " b", which
		// will not match "b".
		return topics.split(",");
	}
	
	/**
	 * 是否订阅了topicName
	 */
	public boolean isTopicSubscribed(String topicName){
		// Each topic is compared exactly and case-sensitively with the given name.
		String topics[] = getTopicNames();
		for(int i = 0; i < topics.length; i++){
			if(topicName.equals(topics[i])){
				return true;
			}
		}
		return false;
	}
	
}
