package com.fensalor.mq.config.resource;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The configuration of a subscriber.
 */

@XmlAccessorType(XmlAccessType.NONE)
public class SubscriberConfig implements Serializable {

	/**
	 * Serialized form version; keep it stable to read existing serialized instances.
	 */
	private static final long serialVersionUID = -136525350278990560L;

	/** The subscribe name. */
	@XmlAttribute(name="name")
	private String subscribeName;
	
	/** The type of the subscriber, can be local or remote. */
	@XmlAttribute(name="type")
	private String subType;
	
	public String getSubName() {
		return subscribeName;
	}
	
	public void setSubName(String name) {
		this.subscribeName = name;
	}
	
	public String getType() {
		return subType;
	}
	
	public void setType(String type) {
		this.subType = type;
	}
	
	/** Compare two SubscriberConfing's subscriber name to test their equalance. */
	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof SubscriberConfig)) {
			return false;
		}
		SubscriberConfig o = (SubscriberConfig)obj;
		// Equality uses only the subscribe name; the type is ignored. hashCode is not overridden,
		// so instances are unreliable as keys in hash-based collections.
		return (this.subscribeName == null ? o.subscribeName == null : this.subscribeName.equals(o.subscribeName));
	}
	
}
