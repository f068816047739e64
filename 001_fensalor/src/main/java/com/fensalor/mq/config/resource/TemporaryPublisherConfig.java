package com.fensalor.mq.config.resource;

/**
 * The temporary publisher configuration, used to publish messages dynamically
 * created from the remote peer.
 */
public class TemporaryPublisherConfig extends TopicConfig {

	/**
	 * Serialized form version; keep it stable to read existing serialized instances.
	 */
	private static final long serialVersionUID = 7916000129031191876L;

	public TemporaryPublisherConfig(String name) {
		super(name);
	}
	
	public TemporaryPublisherConfig(String name, TemplateQueueConfig cfg) {
		this(name);
		// Template values are applied after the name constructor, overwriting the topic's defaults
		// for every field initTopicConfig copies.
		cfg.initTopicConfig(this);
	}
	
	/** {@inheritDoc} */
	@Override
	public TopicType getTopicType() {
		return TopicType.TemporaryPublisher;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDurable() {
		// Always non-durable, whatever the template or setDurable supplies.
		return false;
	}

}
