package com.fensalor.mq.config.resource;

/**
 * Title: MQ
 * Description: Represents a dynamic queue config,which used to create a dynamic queue.
 */
public class DynamicQueueConfig extends AbstractLocalQueueConfig{
	private static final long serialVersionUID = -6688433088655511227L;
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public QueueType getQueueType(){
		return QueueType.Dynamic;
	}
	
	/**
	 * Constructor with queue name.
	 * @param name The queue name.
	 */
	public DynamicQueueConfig(String name) {
		super(name);
	}
	
	public DynamicQueueConfig()
	{}
	/**
	 * A constructor configure a dynamic config from the template config given.
	 * @param template The template config to created from.
	 * @param name The queue name.
	 * @param jndiName The queue jndi name.
	 * @param durable The durable attribute.
	 * @param description The description.
	 */
	public DynamicQueueConfig(TemplateQueueConfig template,String name,String jndiName,boolean durable,String description)
	{
		this(name);
		// The template fills the settings first; the explicit values below then override it.
		template.initQueueConfig(this);
		setJndiName(jndiName);
		setDurable(durable);
		setDescription(description);
	}
}
