/*
 * Holds a topic's subscribe policy and its list of subscriber entries, both bound from XML. It
 * answers membership queries by subscriber name.
 */
package com.fensalor.mq.config.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * The configuration of subscribers.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class SubscribersConfig implements Serializable {

	private static final long serialVersionUID = -705775856543285L;
	
	/** The subscriber policy. */
	@XmlAttribute(name="subscribe-policy")
	private int subPolicy = 2;
	
	/** Subscriber list. */
	@XmlElements(
			@XmlElement(name="subscriber", type=SubscriberConfig.class)
	)
	private List<SubscriberConfig> subs = new ArrayList<SubscriberConfig>();
	
	public int getPolicy() {
		return this.subPolicy;
	}
	
	/** Whether a subscriber with the given subscribe name is in the list. */
	public boolean contains(String subName, String type) {
		// Builds a probe entry and relies on SubscriberConfig.equals, which compares only
		// subscribe names, so the type argument never changes the result. For example, ("a",
		// "remote") matches an entry ("a", "local"), and a null subName matches an entry whose
		// name is null.
		SubscriberConfig cfg = new SubscriberConfig();
		cfg.setSubName(subName);
		cfg.setType(type);
		return subs.contains(cfg);
	}
	
	public void setPolicy(int policy) {
		this.subPolicy = policy;
	}
	
	/**
	 * Returns the field itself, so callers that add or remove entries change this config directly.
	 */
	public List<SubscriberConfig> getSubscribers() {
		return subs;
	}
	
	public void setSubscribers(List<SubscriberConfig> subs) {
		this.subs = subs;
	}
}
