package com.fensalor.mq.config.resource;

import com.fensalor.mq.config.base.BaseConfig;

import java.util.Map;

/**
 * The temporary subscriber queue, this type of queue is consider as only a
 * subscriber of the specific topic, anyway it has nothing to do with an
 * underlaying queue.
 */
public class TemporarySubscriberConfig extends AbstractLocalQueueConfig {

	/**
	 * Same serialVersionUID value as SubscriberConfig; harmless since they are different classes,
	 * but do not copy it further.
	 */
	private static final long serialVersionUID = -136525350278990560L;

	/** The topics that this subscriber subscribers. */
	private String topics;

	/** The identifier of the connection. */
	private String clientID;

	/** The selector of the topic. */
	private String messageSelector;

	/** Constructs a config with the given name. */
	public TemporarySubscriberConfig(String name) {
		super(name);
	}
	
	/** Creates a temporary subscriber configuration from the template. */
	public TemporarySubscriberConfig(TemplateQueueConfig config, String name) {
		this(name);
		// Template settings are applied after the name constructor, so they replace the defaults,
		// and the JNDI name is cleared by initQueueConfig.
		config.initQueueConfig(this);
	}

	/** Returns the associated client ID of this temporary subscriber. */
	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	/** Returns the associated message selector of temporary subscriber. */
	public String getMessageSelector() {
		return messageSelector;
	}

	public void setMessageSelector(String messageSelector) {
		this.messageSelector = messageSelector;
	}

	/** Returns the subscribed topics of temporary subscriber. */
	public String getTopics() {
		return topics;
	}

	public void setTopics(String topic) {
		this.topics = topic;
	}

	/** {@inheritDoc} */
	@Override
	public QueueType getQueueType() {
		return QueueType.TemporarySubscriber;
	}

	/** Returns the unique name as the same way the build durable subscriber. */
	public static String makeSubscriptionName(String clientId,
			String subscriptionName) {
		// Joins the two parts with '$', e.g. client "c1" and name "s" give "c1$s"; a null part
		// becomes the text "null".
		return clientId + "$" + subscriptionName;
	}

	/** Copys all values to the new returned {@link TemporarySubscriberConfig}. */
	public TemporarySubscriberConfig copy() {
		// Unlike initQueueConfig, this copies the JNDI name and description and skips the message
		// size, filter, cluster priority or weight, volume, record and event settings, which keep
		// their defaults.
		TemporarySubscriberConfig c = new TemporarySubscriberConfig(this.getName());
		c.setCacheSize(this.getCacheSize());
		c.setClustered(this.isClustered());
		c.setDeadLetterPolicyURI(this.getDeadLetterPolicyURI());
		c.setDeadLetterQueueName(this.getDeadLetterQueueName());
		c.setDepth(this.getDepth());
		c.setEQPolicyUri(this.getEQPolicyUri());
		c.setDescription(this.getDescription());
		c.setDurable(this.isDurable());
		c.setDynamicPriority(this.isDynamicPriority());
		c.setDynamicPriorityWeight(this.getDynamicPriorityWeight());
		c.setExpiryCheckInterval(this.getExpiryCheckInterval());
		c.setJndiName(this.getJndiName());
		c.setParallelLoadGroup(this.getParallelLoadGroup());
		c.setStoreProviderName(this.getStoreProviderName());
		c.setTimeToLive(this.getTimeToLive());
		c.setTopics(this.getTopics());
		c.setClientID(clientID);
		c.setMessageSelector(messageSelector);
		// Sets the name again although the constructor already set it; keep that order if the
		// constructor changes.
		c.setName(this.getName());
		return c;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Object> toAttributeList() {
		Map<String, Object> map = super.toAttributeList();
		map.put("ClientID", this.clientID);
		map.put("MessageSelector", this.messageSelector);
		map.put("Topics", this.topics);
		return map;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDurable() {
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public void mergeToMe(BaseConfig newConf) throws IllegalArgumentException {
		// Requires an equal name and the same class family; a null newConf ends in
		// NullPointerException while building the message.
		if (newConf instanceof TemporarySubscriberConfig
				&& this.getName().equals(newConf.getName())) {
			super.mergeToMe(newConf);
			this.clientID = ((TemporarySubscriberConfig) newConf).clientID;
			this.messageSelector = ((TemporarySubscriberConfig) newConf).messageSelector;
			this.topics = ((TemporarySubscriberConfig) newConf).topics;
		} else {
			throw new IllegalArgumentException("Illegal type or name,expected type is "
					+ this.getClass().getSimpleName()
					+ " and actual is "
					+ newConf.getClass().getSimpleName()
					+ ",expected name is "
					+ this.getName() + " and actual is " + newConf.getName() + ".");
		}
	}

}
