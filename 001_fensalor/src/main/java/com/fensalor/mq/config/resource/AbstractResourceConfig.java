/*
 * Base for named, JAXB-bound resource configurations, holding name, description, JNDI name and
 * durability, plus an MQ type used to build JMX object names. A name starting with "SYSTEM." sets
 * the type to SystemResource in the constructor, in setName and again in getObjectName, which then
 * picks the system or ordinary naming helper from that type. toAttributeList exposes the shared
 * settings as a map that subclasses extend. mergeToMe copies the mutable fields from another
 * config of the same name.
 */
package com.fensalor.mq.config.resource;

import com.fensalor.mq.config.Validater;
import com.fensalor.mq.config.base.BaseConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * With NONE, only annotated members are bound, so mqType never appears in the XML.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractResourceConfig implements ResourceConfig {

	private static final long serialVersionUID = -2365235024489901560L;

	public final static boolean DEF_DURABLE = true;

	@XmlElement(name = "name", required = true)
	private String name;

	@XmlElement
	private String description;

	@XmlElement(name = "jndi-name")
	private String jndiName;

	@XmlAttribute(name = "durable")
	private boolean durable = DEF_DURABLE;

	/**
	 * Computed rather than configured; getMQType defaults it to Resource on first read.
	 */
	private MQType mqType;

	@Override
	public final MQType getMQType() {
		if (mqType == null) {
			mqType = MQType.Resource;
		}
		return mqType;
	}

	public final void setMQType(MQType type) {
		this.mqType = type;
	}

	/**
	 * Rejects an empty name before storing it; a name such as "SYSTEM.DLQ" marks the config as a
	 * system resource at once.
	 */
	protected AbstractResourceConfig(String name) {
		if (Validater.isEmpty(name)) {
			throw new IllegalArgumentException("name is invalid " + name);
		}
		this.name = name;
		if (name.startsWith("SYSTEM.")) {
			setMQType(MQType.SystemResource);
		}
	}

	/**
	 * JAXB fills name through the annotated field, so this path skips the "SYSTEM." check that the
	 * other constructor and setName make.
	 */
	protected AbstractResourceConfig() {
		super();
	}

	@Override
	public boolean isDurable() {
		return durable;
	}

	@Override
	public void setDurable(boolean durable) {
		this.durable = durable;
	}

	public void setName(String name) {
		if (Validater.isEmpty(name)) {
			throw new IllegalArgumentException("name is invalid " + name);
		}
		this.name = name;
		if (name.startsWith("SYSTEM.")) {
			setMQType(MQType.SystemResource);
		}
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getJndiName() {
		return jndiName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	@Override
	public void validate() throws Exception {
		Validater.validateLeagl(name, "Resource Name");
	}

	@Override
	public ObjectName getObjectName() {
		// Repeats the prefix check because a config unmarshalled from XML never went through
		// setName or the named constructor.
		if (getName().startsWith("SYSTEM.")) {
			setMQType(MQType.SystemResource);
		}
		if (getMQType().equals(MQType.SystemResource)) {
			return MBeanUtils.createSystemResourceObjectName(getType(),
					getName());
		}
		return MBeanUtils.createResourceObjectName(getType(), getName());
	}

	@Override
	public Map<String, Object> toAttributeList() {
		// Name is left out of the map; getObjectName carries it instead.
		Map<String, Object> attrList = new HashMap<String, Object>();
		attrList.put("Durable", durable);
		attrList.put("JndiName", jndiName);
		attrList.put("Description", description);
		return attrList;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public boolean isSystemResource() {
		return MBeanUtils.isSystemResource(getName());
	}

	@Override
	public void mergeToMe(BaseConfig other) throws IllegalArgumentException {
		// Only a config with the same name may merge; name itself and mqType are never taken from
		// the other config.
		if (other instanceof AbstractResourceConfig
				&& name.equals(other.getName())) {
			AbstractResourceConfig obj = (AbstractResourceConfig) other;
			description = obj.description;
			durable = obj.durable;
			jndiName = obj.jndiName;
			return;
		}
		throw new IllegalArgumentException("Illegal type or name,"
				+ "expected type is " + this.getClass().getSimpleName()
				+ " and actual is " + other.getClass().getSimpleName()
				+ ",expected name is " + name + " and actual is "
				+ other.getName() + ".");
	}
}
