package com.fensalor.mq.config.resource;

/**
 * The temporary queue configuration, used to send to remote peer.
 */
public class TemporaryQueueConfig extends DynamicQueueConfig {

	/**
	 * Serialized form version; keep it stable to read existing serialized instances.
	 */
	private static final long serialVersionUID = -618035753526806620L;

	/** Constructs a blank config. */
	public TemporaryQueueConfig() {
	}
	
	/** {@inheritDoc} */
	@Override
	public QueueType getQueueType() {
		return QueueType.Temporary;
	}

	public TemporaryQueueConfig(String name) {
		super(name);
	}
	
	public TemporaryQueueConfig(TemplateQueueConfig cfg, String name) {
		// Built from the template with the remaining DynamicQueueConfig arguments left null or
		// false.
		super(cfg, name, null, false, null);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDurable() {
		// Always non-durable, whatever value the template copies in.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void setDurable(boolean durable) {
		//Ignore any changes.
	}
	
}
