package com.fensalor.mq.config.resource;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Title: MQ
 * Description: A dispatch target config is a class represents the configuration of a dispatch target.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class DispatchTargetConfig implements Serializable{
	/**
	 * Both fields are optional XML attributes and may be null.
	 */
	private static final long serialVersionUID = -136523502789901560L;
	@XmlAttribute(name="target-name") private String targetName;
	@XmlAttribute(name="type") private String type;
	
	/**
	 * Gets the target name.
	 * @return The target name.
	 */
	public String getTargetName() {
		return targetName;
	}
	/**
	 * Constructor with type and target name.
	 * @param type The target type.
	 * @param targetName The target name.
	 */
	public DispatchTargetConfig(String type,String targetName)
	{
		this.type=type;
		this.targetName=targetName;
	}
	/**
	 * No-arg constructor needed for XML unmarshalling.
	 */
	public DispatchTargetConfig()
	{}
	
	/**
	 * Sets the target name.
	 * @param targetName The target name.
	 */
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
	/**
	 * Get the target type.
	 * @return The target type.
	 */
	public String getType() {
		return type;
	}
	/**
	 * Sets the target type.
	 * @param type The target type.
	 */
	public void setType(String type) {
		this.type = type;
	}	
}
