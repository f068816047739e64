package com.fensalor.mq.config.resource;

import com.fensalor.mq.config.base.AbstractConfigContainer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This container is a wrapper of all resources configurations.
 */
@XmlRootElement(name="mq-resource-config")
@XmlAccessorType(XmlAccessType.NONE)
public class ResourceConfigContainer extends AbstractConfigContainer<ResourceConfig> {
	
	/** The default dead letter queue name, when one of queues do not config the deadletter queue name. */
	public static final String DEFAULT_DEADLETTER_QUEUE = "SYSTEM.Queue.DeadLetter.DeadLetterQueue";
	
	/** The default destination queue name as the template configuration. Mostly used in temporary queue and dynamic destination config. */
	public static final String DEFAULT_TEMPLATE_QUEUE = "SYSTEM.Queue.Template.templateQueue";
	/** The template queue name for temporary queues. */
	public static final String DEFAULT_TEMPORARY_TEMPLATE_QUEUE = "SYSTEM.Queue.Template.temporaryQueue";
	
	/** The event topic of the the system resource, used to publish the events to the monitors. */
	public static final String DEFAULT_EVENT_TOPIC = "SYSTEM.Topic.Publisher.EventTopic";
	
	/** The description of this config container. */
	@XmlElement(name="description")
	private String description;
	
	/** The all resource configuration lists. */
	@XmlElements({
		// Each XML element name maps to one concrete config class; the same class is used again
		// when writing out, so a class listed here must not be reused under a second element name,
		// and a new resource class needs its own entry to be read or written.
		@XmlElement(name="queue-local", type=LocalQueueConfig.class),
		@XmlElement(name="queue-dynamic", type=DynamicQueueConfig.class),
		@XmlElement(name="queue-remote", type=RemoteQueueConfig.class),
		@XmlElement(name="queue-template", type=TemplateQueueConfig.class),
		@XmlElement(name="dead-letter", type=DeadLetterQueueConfig.class),
		@XmlElement(name="topic", type=PublisherConfig.class),
		@XmlElement(name="connection-factory", type=ConnectionFactoryConfig.class),
		@XmlElement(name="durable-subscriber", type=DurableSubscriberConfig.class)
	})
	private List<ResourceConfig> lResources = new ArrayList<ResourceConfig>();
	
	/** Returns the description. */
	public String getDescription() {
		return this.description;
	}
	
	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/** {@inheritDoc} */
	@Override
	protected List<ResourceConfig> getResourceConfigs() {
		// Returns the live list, not a copy, so changes made by the caller alter the container's
		// contents.
		return lResources;
	}

	/** {@inheritDoc} */
	@Override
	protected void setResourceConfigs(List<ResourceConfig> lResourceConfig) {
		// Stores the given list reference itself; later changes to that list by the caller show up
		// here.
		this.lResources = lResourceConfig;
	}
}
