package com.fensalor.mq.config.resource;

import com.fensalor.mq.config.base.BaseConfig;
import com.fensalor.mq.queue.MessageQueueException;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Title: MQ
 * Description: A class represents the configuration of a durable subscriber queue.
 * @see com.fensalor.mq.config.resource.QueueConfig
 */
@XmlAccessorType(XmlAccessType.NONE)
public class DurableSubscriberConfig extends QueueConfig implements Serializable {
	private static final long serialVersionUID = -136525350278990560L;
	/**
	 * Marked required for XML binding, and validate rejects null as well.
	 */
	@XmlAttribute(name = "clientID", required=true) private String clientID;
	@XmlAttribute(name = "durable-name", required=true) private String durableName;
	@XmlAttribute(name = "message-selector") private String messageSelector;
	@XmlElement(name = "topicPattern") private String topicPattern;
	
	/**
	 * Constructor with name parameter
	 * @param name The queue name.
	 */
	public DurableSubscriberConfig(String name)
	{
		super(name);
	}
	public DurableSubscriberConfig() {
		super();
	}
	
	/**
	 * Get the client ID.
	 * @return The client ID.
	 */
	public String getClientID() {
		return clientID;
	}
	/**
	 * Sets the client ID.
	 * @param clientID The client ID.
	 */
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
	/**
	 * Gets the message selector.
	 * @return The message selector.
	 */
	public String getMessageSelector() {
		return messageSelector;
	}
	/**
	 * Sets the message selector.
	 * @param messageSelector The message selector.
	 */
	public void setMessageSelector(String messageSelector) {
		this.messageSelector = messageSelector;
	}
	/**
	 * Gets the topic pattern.
	 * @return The topic pattern.
	 */
	public String getTopicPattern() {
		return topicPattern;
	}
	/**
	 * Sets the topic pattern.
	 * @param topicPattern The topic pattern.
	 */
	public void setTopicPattern(String topicPattern) {
		this.topicPattern = topicPattern;
	}
	
	@Override
	public QueueType getQueueType()
	{
		return QueueType.Subscriber;
	}
	
	/**
	 * Generates the durable subscription name by given clientID and durableSubscriptionName.
	 * @param clientID The client ID.
	 * @param durableSubscriptionName The durable subscription name.
	 * @return The durable subscription name generated.
	 */
	public static String makeSubscriptionName(String clientID, String durableSubscriptionName) {
		// Example: clientID "c1" and name "sub" give "c1$sub"; a "$" inside clientID makes the
		// split ambiguous.
		return clientID + '$' + durableSubscriptionName;
	}
	
	/**
	 * Copies a chosen subset only: volume, max message size, record settings, cluster priority and
	 * weight, event policy and filter are not copied and keep their defaults.
	 */
	public DurableSubscriberConfig copy()
	{
		DurableSubscriberConfig config=new DurableSubscriberConfig(this.getName());
		config.setCacheSize(this.getCacheSize());
		config.setClustered(this.isClustered());
		config.setDeadLetterPolicyURI(this.getDeadLetterPolicyURI());
		config.setDeadLetterQueueName(this.getDeadLetterQueueName());
		config.setDepth(this.getDepth());
		config.setEQPolicyUri(this.getEQPolicyUri());
		config.setDescription(this.getDescription());
		config.setDurable(this.isDurable());
		config.setDynamicPriority(this.isDynamicPriority());
		config.setDynamicPriorityWeight(this.getDynamicPriorityWeight());
		config.setExpiryCheckInterval(this.getExpiryCheckInterval());
		config.setJndiName(this.getJndiName());
		config.setParallelLoadGroup(this.getParallelLoadGroup());
		config.setStoreProviderName(this.getStoreProviderName());
		config.setTimeToLive(this.getTimeToLive());
		config.setTopicPattern(this.getTopicPattern());
		config.setClientID(this.clientID);
		config.setMessageSelector(this.messageSelector);
		// Name is set again although the constructor already set it.
		config.setName(this.getName());
		config.setDurableName(this.durableName);
		return config;
	}
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public Map<String, Object> toAttributeList(){
		Map<String, Object> map=super.toAttributeList();
		map.put("ClientID", clientID);
		map.put("MessageSelector", messageSelector);
		map.put("TopicPattern", topicPattern);
		return map;
	}
	
	public void setDurableName(String durableName) {
		this.durableName = durableName;
	}
	public String getDurableName() {
		return durableName;
	}

    /**
	 * {@inheritDoc}.
	 */
	@Override
	public void validate() throws Exception {
		super.validate();
		if(clientID==null)
		{
			throw new MessageQueueException("client ID could not be null");
		}
		if(durableName==null)
		{
			throw new MessageQueueException("durable name could not be null");
		}
		// An empty topic pattern is rejected, but empty client ID or durable name pass.
		if(topicPattern==null || topicPattern.equals(""))
		{
			throw new MessageQueueException("topic pattern could not be empty");
		}
	}
	
	/**
     * {@inheritDoc}.
     */
	@Override
	public void mergeToMe(BaseConfig other) throws IllegalArgumentException {
		if(other instanceof DurableSubscriberConfig && getName().equals(other.getName()))
		{
			// Runs the queue and destination merge, which repeats the type and name checks at each
			// level.
			super.mergeToMe(other);
			DurableSubscriberConfig config=(DurableSubscriberConfig)other;
			this.clientID=config.clientID;
			this.durableName=config.durableName;
			this.messageSelector=config.messageSelector;
			this.topicPattern=config.topicPattern;
		}
		else
		{
			throw new IllegalArgumentException("Illegal type or name,expected type is "+this.getClass().getSimpleName()+" and actual is "+other.getClass().getSimpleName()+
					",expected name is "+getName()+" and actual is "+other.getName()+".");
		}	
	}
}
