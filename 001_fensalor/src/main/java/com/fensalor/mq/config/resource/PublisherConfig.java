package com.fensalor.mq.config.resource;

/**
 * Title: MQ
 * Description: Represent a publisher config used to configure a publisher.
 */
public class PublisherConfig extends TopicConfig{
	private static final long serialVersionUID = 169288236820652935L;
	public PublisherConfig()
	{}
	public PublisherConfig(String name)
	{
		super(name);
	}
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public TopicType getTopicType()
	{
		// Publishers are identified by topic type, not queue type.
		return TopicType.Publisher;
	}
}
