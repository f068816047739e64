/*
 * Management view of a destination, typed by its config class. The get and set pairs expose its
 * settings, such as dead letter queue, store provider, time to live, cache size, depth, volume and
 * limits, while the remaining members read or clear its messages.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.DestinationConfig;
import com.fensalor.mq.server.MessageStats;

public interface ManagedDestinationMBean<T extends DestinationConfig> extends ManagedResourceMBean<T> {

	public abstract String getParallelLoadGroup();

	public abstract void setParallelLoadGroup(String paraGroup);

	String getDeadLetterQueue();

	void setDeadLetterQueue(String deadLetterQueue);

	String getDeadLetterPolicyURI();

	void setDeadLetterPolicyURI(String deadLetterPolicyURI);

	String getStoreProviderName();

	void setStoreProviderName(String storeProviderName);

	long getTimeToLive();

	void setTimeToLive(long timeToLive);

	int getCacheSize();

	void setCacheSize(int cacheSize);

	/**
	 * Returns the Boolean wrapper, so the value may be null.
	 */
	Boolean isDynamicPriority();

	void setDynamicPriority(Boolean dynamicPriority);

	int getDynamicPriorityWeight();

	void setDynamicPriorityWeight(int dynamicPriorityWeight);

	int getDepth();

	void setDepth(int depth);

	int getVolume();

	void setVolume(int volume);

	String getEQPolicyUri();

	void setEQPolicyUri(String eqPolicyUri);

	int getExpiryCheckInterval();

	void setExpiryCheckInterval(int expiryCheckInterval);

	int getMaxMessageSize();

	void setMaxMessageSize(int maxMessageSize);

	/**
	 * Declared to throw Exception, as is getMessageCount, so management callers must handle
	 * failure.
	 */
	int clearAllMessages() throws Exception;

	long getMessageCount() throws Exception;

	MessageStats getMessageStats();

	String getEventPolicy();

	void setEventPolicy(String eventPolicy);
	
	
	
}
