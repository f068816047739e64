/*
 * Adds an XML-bound dispatch-list setting to queue configurations and carries it through merges.
 * mergeToMe first lets the parent class copy its own fields, then takes the other config's
 * dispatch list, and throws IllegalArgumentException for a config of another type or name.
 */
package com.fensalor.mq.config.resource;

import com.fensalor.mq.config.base.BaseConfig;

import javax.xml.bind.annotation.XmlElement;

public abstract class AbstractLocalQueueConfig extends QueueConfig {
	private static final long serialVersionUID = 3100731207392595866L;

	/**
	 * Bound from the "dispatch-list" element; it has no default, so it stays null when the element
	 * is absent.
	 */
	@XmlElement(name = "dispatch-list")
	private DispatchListConfig dispatchListConfig;

	public AbstractLocalQueueConfig() {
		super();
	}

	public AbstractLocalQueueConfig(String name) {
		super(name);
	}

	public DispatchListConfig getDispatchListConfig() {
		return dispatchListConfig;
	}

	public void setDispatchListConfig(DispatchListConfig dispatchListConfig) {
		this.dispatchListConfig = dispatchListConfig;
	}

	@Override
	public void mergeToMe(BaseConfig other) throws IllegalArgumentException {
		if ((other instanceof AbstractLocalQueueConfig)
				&& getName().equals(other.getName())) {
			super.mergeToMe(other);
			AbstractLocalQueueConfig obj = (AbstractLocalQueueConfig) other;
			// Only the reference is assigned, so after the merge both configs share one
			// DispatchListConfig object.
			dispatchListConfig = obj.dispatchListConfig;
			return;
		}
		throw new IllegalArgumentException("Illegal type or name,"
				+ "expected type is " + this.getClass().getSimpleName()
				+ " and actual is " + other.getClass().getSimpleName()
				+ ",expected name is " + this.getName() + " and actual is "
				+ other.getName() + ".");
	}

}
