package com.fensalor.mq.config.resource;

/**
 * Title: MQ
 * Description: Represents a forward queue config.
 */
public class ForwardQueueConfig extends AbstractLocalQueueConfig {
	private static final long serialVersionUID = 4507910735140367617L;	
	public ForwardQueueConfig()
	{}	
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public QueueType getQueueType(){
		return QueueType.Forward;
	}
	/**
	 * Constructor with queue name.
	 * @param name The queue name.
	 */
	public ForwardQueueConfig(String name) {
		super(name);
	}
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public boolean isDurable() {
		return false;
	}
}
