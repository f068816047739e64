package com.fensalor.mq.config.resource;

import com.fensalor.mq.config.base.BaseConfig;
import com.fensalor.mq.mbeans.MQType;

import javax.management.ObjectName;

/**
 * This is the superinterface for resource configuration implements.
 */
public interface ResourceConfig extends BaseConfig {

	/** The type of current resource config. */
	public MQType getMQType();

	/**
	 * The management resource category, such as Queue or Topic, as opposed to getMQType.
	 */
	public ResourceType getType();

	/** The jndi name of this resource. */
	public String getJndiName();

	/** Sets the jndi name. */
	public void setJndiName(String jndiName);

	/** The description of current resource. */
	public String getDescription();

	/** Sets the description of current resource. */
	public void setDescription(String description);

	/**
	 * Whether the message of this destination is durable to the store
	 * controller.
	 */
	public boolean isDurable();

	/** Sets the durable flag of this destination. */
	public void setDurable(boolean durable);

	/** Get the object name of current resource config. */
	public ObjectName getObjectName();

	/**
	 * True for resources reserved to the system; names beginning with SystemResourcePrefix are
	 * treated as system resources by TopicConfig.
	 */
	public boolean isSystemResource();

	/**
	 * Name prefix marking system resources; the default queue and topic names in
	 * ResourceConfigContainer all begin with it.
	 */
	public static final String SystemResourcePrefix = "SYSTEM.";

}
