package com.fensalor.mq.config.resource;

import com.fensalor.mq.config.base.BaseConfig;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Title: MQ
 * A base class represents a configuration of a destination.  
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class DestinationConfig extends AbstractResourceConfig {
	/**
	 * Defaults below are also the initial field values, so an attribute absent from the XML keeps
	 * the value given here.
	 */
	private static final long serialVersionUID = -7057397585985433285L;
	public static final int DEFAULT_CACHE_SIZE = 64;
	public static final int DEFAULT_EXPIRY_CHECK_INTERVAL = 30;
	/**
	 * Null leaves dynamic priority unset, which is distinct from an explicit true or false.
	 */
	public static final Boolean DEFAULT_DYNAMIC_PRIORITY = null;
	public static final int DEFAULT_DYNAMIC_PRIORITY_WEIGHT = 180;
	public static final int DEFAULT_DEPTH = 5000;
	public static final int DEFAULT_VOLUME = 512000;
	public static final String DEFAULT_EQ_POLICY_URI = "name=default&blocking=10000&handle=ThrowEx";
	/**
	 * The separators are plain "&", as in the depth policy default.
	 */
	public static final String DEFAULT_DEADLETTER_POLICY_URI = "discard=false&expired=false&redelivery=false&redeliverylimit=7";
	public static final int DEFAULT_LIVE_TIME = 0;
	/**
	 * 4194304 bytes is 4 * 1024 * 1024, that is 4 MB.
	 */
	public static final int DEFAULT_MAX_MSG_SIZE = 4194304;
	
	public static final boolean DEF_RECORD_USE = false;
	public static final int DEF_RECORD_KEEP = 500;
	/**
	 * Only "NON", "BDB" and "DBM" are accepted by setRecordStore; "NON" is the fallback.
	 */
	public static final String DEF_RECORD_STORE = "NON";
	public static final boolean DEF_RECORD_FLUSH = false;
	
	@XmlAttribute(name="cache-size") private int cacheSize = DEFAULT_CACHE_SIZE;
	@XmlAttribute(name="expiry-check-interval") private int expiryCheckInterval = DEFAULT_EXPIRY_CHECK_INTERVAL;
	@XmlAttribute(name="dynamic-priority") private Boolean dynamicPriority = DEFAULT_DYNAMIC_PRIORITY;
	@XmlAttribute(name="dynamic-priority-weight") private int dynamicPriorityWeight = DEFAULT_DYNAMIC_PRIORITY_WEIGHT;
	@XmlAttribute(name="depth") private int depth = DEFAULT_DEPTH;
	@XmlAttribute(name="volume") private int volume = DEFAULT_VOLUME;
	@XmlAttribute(name="eq-policy") private String eqPolicyUri = DEFAULT_EQ_POLICY_URI;
	@XmlAttribute(name="max-message-size") private int maxMsgSize = DEFAULT_MAX_MSG_SIZE;
	/**
	 * Stored as long although the default is an int constant; zero means messages never expire.
	 */
	@XmlAttribute(name="time-to-live") private long liveTime = DEFAULT_LIVE_TIME;	
	@XmlAttribute(name="store-provider") private String storeProviderName = "default-store-provider";
	/**
	 * Bound as a child element rather than an attribute, unlike most settings here.
	 */
	@XmlElement(name = "dead-letter-queue") private String deadLetterQueueName = "SYSTEM.Queue.DeadLetter.DeadLetterQueue";
	@XmlAttribute(name = "dead-letter-policy") private String deadLetterPolicyURI = DEFAULT_DEADLETTER_POLICY_URI;
	
	@XmlAttribute(name="record-use") private boolean recordUse = DEF_RECORD_USE;
	@XmlAttribute(name="record-keep") private int recordKeep = DEF_RECORD_KEEP;
	@XmlAttribute(name="record-store") private String recordStore = DEF_RECORD_STORE;
	@XmlAttribute(name="record-flush") private boolean recordFlush = DEF_RECORD_FLUSH;

	@XmlAttribute(name="event-policy") private String eventPolicy;
	@XmlElement(name="parallel-load-group") private String parallelLoadGroup = "default";
	
	protected DestinationConfig(String destName) {
		super(destName);
	}
	
	protected DestinationConfig() {
	}
	
	public String getParallelLoadGroup() {
		return parallelLoadGroup;
	}
	public void setParallelLoadGroup(String parallelLoadGroup) {
		this.parallelLoadGroup = parallelLoadGroup;
	}
	public String getDeadLetterQueueName() {
		return deadLetterQueueName;
	}
	public void setDeadLetterQueueName(String deadLetterQueueName) {
		this.deadLetterQueueName = deadLetterQueueName;
	}
	public String getDeadLetterPolicyURI() {
		return deadLetterPolicyURI;
	}
	public void setDeadLetterPolicyURI(String deadLetterPolicyURI) {
		this.deadLetterPolicyURI = deadLetterPolicyURI;
	}
	
	/**
	 * Gets the store provider to store this destination config.
	 * @return The store provider name to store this destination config.
	 */
	public String getStoreProviderName() {
		return storeProviderName;
	}
	
	/**
	 * Sets the store provider name to store this destination config.
	 * @param storeProviderName The store provider name to store this destination config.
	 */
	public void setStoreProviderName(String storeProviderName) {		
		this.storeProviderName = storeProviderName;
	}
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void validate() throws Exception {
		super.validate();
	}
	/**
	 * Get a map contains all config attributes.
	 * @return A map contains all config attributes.
	 */
	@Override
	public Map<String, Object> toAttributeList(){
		// Keys are display names and differ from the XML attribute names, e.g. eqPolicyUri is
		// published as "DepthPolicyUri".
		Map<String, Object> map=super.toAttributeList();
		map.put("StoreProviderName", storeProviderName);		
		map.put("DeadLetterQueue", deadLetterQueueName);
		map.put("DeadLetterPolicyURI", deadLetterPolicyURI);
		map.put("ParallelLoadGroup", parallelLoadGroup);
		map.put("CacheSize", cacheSize);
		map.put("ExpiryCheckInterval", expiryCheckInterval);
		map.put("DynamicPriority", dynamicPriority);
		map.put("DynamicPriorityWeight", dynamicPriorityWeight);
		map.put("Depth", depth);
		map.put("Volume", volume);
		map.put("MaxMessageSize", maxMsgSize);
		map.put("DepthPolicyUri", eqPolicyUri);
		map.put("TimeToLive", liveTime);
		map.put("RecordUse", recordUse);
		map.put("RecordKeep", recordKeep);
		map.put("RecordStore", recordStore);
		map.put("RecordFlush", recordFlush);
		map.put("EventPolicy", eventPolicy);
		return map;
	}

	/**
	 * Gets the max message size, in bytes.
	 * @return The max message size, in bytes.
	 */
	public int getMaxMessageSize() {
		return maxMsgSize;
	}
	/**
	 * Sets the max message size, in bytes.
	 * @param maxMsgSize The max message size to set, in bytes.
	 */
	public void setMaxMessageSize(int maxMsgSize) {
		this.maxMsgSize = maxMsgSize;
	}
	/**
	 * Gets the time to live.Unit in second,Zero means never expires.
	 * @return The time to live,in seconds.
	 */
	public long getTimeToLive() {
		return liveTime;
	}
	/**
	 * Sets the time to live.Unit is second, Zero means never expires.
	 * @param timeToLive The time to live.In seconds.
	 */
	public void setTimeToLive(long timeToLive) {
		this.liveTime = timeToLive;
	}
	
	public int getCacheSize() {
		return cacheSize;
	}
	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}
	public Boolean isDynamicPriority() {
		return dynamicPriority;
	}
	public void setDynamicPriority(Boolean dynamicPriority) {
		this.dynamicPriority = dynamicPriority;
	}
	public int getDynamicPriorityWeight() {
		return dynamicPriorityWeight;
	}
	public void setDynamicPriorityWeight(int dynamicPriorityWeight) {
		this.dynamicPriorityWeight = dynamicPriorityWeight;
	}
	public int getDepth() {
		return depth;
	}
	public void setDepth(int depth) {
		this.depth = depth;
	}
	public int getVolume() {
		return volume;
	}
	public void setVolume(int volume) {
		this.volume = volume;
	}
	public String getEQPolicyUri() {
		return eqPolicyUri;
	}
	public void setEQPolicyUri(String eqPolicyUri) {
		this.eqPolicyUri = eqPolicyUri;
	}
	/**
	 * @return the expiryCheckInterval
	 */
	public int getExpiryCheckInterval() {
		return expiryCheckInterval;
	}
	/**
	 * @param expiryCheckInterval the expiryCheckInterval to set
	 */
	public void setExpiryCheckInterval(int expiryCheckInterval) {
		this.expiryCheckInterval = expiryCheckInterval;
	}
	/**
	 * @return the recordUse
	 */
	public boolean isRecordUse() {
		return recordUse;
	}
	/**
	 * @param recordUse the recordUse to set
	 */
	public void setRecordUse(boolean recordUse) {
		this.recordUse = recordUse;
	}
	/**
	 * @return the recordKeep
	 */
	public int getRecordKeep() {
		return recordKeep;
	}
	/**
	 * @param recordKeep the recordKeep to set
	 */
	public void setRecordKeep(int recordKeep) {
		this.recordKeep = recordKeep;
	}
	/**
	 * @return the recordStore
	 */
	public String getRecordStore() {
		return recordStore;
	}
	/**
	 * @param recordStore the recordStore to set
	 */
	public void setRecordStore(String recordStore) {
		// Any other value, including null, is silently replaced by "NON" instead of being
		// rejected.
		if (!"NON".equals(recordStore) && !"BDB".equals(recordStore) && !"DBM".equals(recordStore)) {
			recordStore = "NON";
		}
		this.recordStore = recordStore;
	}
	/**
	 * @return the recordFlush
	 */
	public boolean isRecordFlush() {
		return recordFlush;
	}
	/**
	 * @param recordFlush the recordFlush to set
	 */
	public void setRecordFlush(boolean recordFlush) {
		this.recordFlush = recordFlush;
	}
	/**
	 * @return the eventPolicy
	 */
	public String getEventPolicy() {
		return eventPolicy;
	}
	/**
	 * @param eventPolicy the eventPolicy to set
	 */
	public void setEventPolicy(String eventPolicy) {
		this.eventPolicy = eventPolicy;
	}
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void mergeToMe(BaseConfig other) throws IllegalArgumentException {
		// Merging only applies to a config of the same family with the same name; a null other
		// throws NullPointerException before the exception message is built.
		if(other instanceof DestinationConfig && getName().equals(other.getName()))
		{
			// Parent fields are merged first so that a failure there leaves this level untouched.
			super.mergeToMe(other);
			DestinationConfig config=(DestinationConfig)other;
			// Every field is overwritten, null values included; nothing is combined with the
			// current value.
			this.cacheSize=config.cacheSize;
			this.deadLetterPolicyURI=config.deadLetterPolicyURI;
			this.deadLetterQueueName=config.deadLetterQueueName;
			this.depth=config.depth;
			this.dynamicPriority=config.dynamicPriority;
			this.dynamicPriorityWeight=config.dynamicPriorityWeight;
			this.eqPolicyUri=config.eqPolicyUri;
			this.eventPolicy=config.eventPolicy;
			this.expiryCheckInterval=config.expiryCheckInterval;
			this.liveTime=config.liveTime;
			this.maxMsgSize=config.maxMsgSize;
			this.parallelLoadGroup=config.parallelLoadGroup;
			this.recordFlush=config.recordFlush;
			this.recordKeep=config.recordKeep;
			// Copied directly, bypassing the value check in setRecordStore.
			this.recordStore=config.recordStore;
			this.recordUse=config.recordUse;
			this.storeProviderName=config.storeProviderName;
			this.volume=config.volume;			
		}
		else
		{
			throw new IllegalArgumentException("Illegal type or name,expected type is "+this.getClass().getSimpleName()+" and actual is "+other.getClass().getSimpleName()+
					",expected name is "+getName()+" and actual is "+other.getName()+".");
		}	
	}	
}
