package com.fensalor.mq.config.resource;

import java.util.Map;

/**
 * Template queue configuration object, if dynamic queue creation uses template queue config name, then the dynamic
 * queue config will be realized.
 */
public class TemplateQueueConfig extends QueueConfig {

	/**
	 * Serialized form version; keep it stable to read existing serialized instances.
	 */
	private static final long serialVersionUID = -7857541107661560606L;

	/** Constructs a blank config. */
	public TemplateQueueConfig() {
	}
	
	public TemplateQueueConfig(String name) {
		super(name);
	}
	
	/** {@inheritDoc} */
	@Override
	public QueueType getQueueType() {
		return QueueType.Template;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Object> toAttributeList() {
		return super.toAttributeList();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDurable() {
		// Forced durable, so initQueueConfig and initTopicConfig always pass true to setDurable; a
		// target that overrides isDurable, such as the temporary configs, still reports false.
		return true; //Always durable.
	}
	
	/** Copies most attributes from template queue configuration. */
	public void initQueueConfig(QueueConfig qc) {
		// Copies settings one by one; a new QueueConfig setting is not inherited from the template
		// unless a line is added here.
		qc.setCacheSize(this.getCacheSize());
		qc.setClustered(this.isClustered());
		qc.setDeadLetterPolicyURI(this.getDeadLetterPolicyURI());
		qc.setDeadLetterQueueName(this.getDeadLetterQueueName());
		qc.setDepth(this.getDepth());
		qc.setEQPolicyUri(this.getEQPolicyUri());
		qc.setDurable(this.isDurable());
		qc.setDynamicPriority(this.isDynamicPriority());
		qc.setDynamicPriorityWeight(this.getDynamicPriorityWeight());
		qc.setExpiryCheckInterval(this.getExpiryCheckInterval());
		// The JNDI name is cleared, not copied, so configs derived from the template never share
		// the template's JNDI binding.
		qc.setJndiName(null); //Can never assign jndi name into the destination queue config.
		qc.setParallelLoadGroup(this.getParallelLoadGroup());
		qc.setStoreProviderName(this.getStoreProviderName());
		qc.setTimeToLive(this.getTimeToLive());
		qc.setMaxMessageSize(this.getMaxMessageSize());
		qc.setMessageFilter(this.getMessageFilter());
		qc.setClusterPriority(this.getClusterPriority());
		qc.setClusterWeigth(this.getClusterWeigth());
		qc.setVolume(this.getVolume());
		qc.setRecordKeep(this.getRecordKeep());
		qc.setRecordStore(this.getRecordStore());
		qc.setEventPolicy(this.getEventPolicy());
	}
	
	/** Copies most attributes from template queue configuration. */
	public void initTopicConfig(TopicConfig tc) {
		// Unlike initQueueConfig, this leaves clustering, message filter and cluster priority or
		// weight at the topic's own values.
		tc.setCacheSize(this.getCacheSize());
		tc.setDeadLetterPolicyURI(this.getDeadLetterPolicyURI());
		tc.setDeadLetterQueueName(this.getDeadLetterQueueName());
		tc.setDepth(this.getDepth());
		tc.setEQPolicyUri(this.getEQPolicyUri());
		tc.setDurable(this.isDurable());
		tc.setDynamicPriority(this.isDynamicPriority());
		tc.setDynamicPriorityWeight(this.getDynamicPriorityWeight());
		tc.setExpiryCheckInterval(this.getExpiryCheckInterval()); 
		tc.setJndiName(null); //Can never assign jndi name into the destination queue config.
		tc.setParallelLoadGroup(this.getParallelLoadGroup());
		tc.setStoreProviderName(this.getStoreProviderName());
		tc.setTimeToLive(this.getTimeToLive());
		tc.setMaxMessageSize(this.getMaxMessageSize());
		tc.setVolume(this.getVolume());
		tc.setRecordKeep(this.getRecordKeep());
		tc.setRecordStore(this.getRecordStore());
		tc.setEventPolicy(this.getEventPolicy());
	}
}
