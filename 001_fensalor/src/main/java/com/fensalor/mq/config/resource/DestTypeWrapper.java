/*
 * Lets a DestType appear in XML as plain text. JAXB passes the element text to setValueInConfig,
 * which resolves it through DestType.valueOf. setDestType then keeps the instance and its text
 * form in step.
 */
package com.fensalor.mq.config.resource;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType(name="")
public class DestTypeWrapper implements Serializable {

	private static final long serialVersionUID = 7793871260105989336L;

	@XmlTransient
	private DestType destType;

	@XmlTransient
	private String valueInConfig;

	/**
	 * No-argument constructor for JAXB, which can call it even though it is private.
	 */
	private DestTypeWrapper() {

	}

	public DestTypeWrapper(DestType destType) {
		setDestType(destType);
	}

	@XmlValue
	public void setValueInConfig(String value) {
		// Unknown text throws IllegalArgumentException from DestType.valueOf during unmarshalling.
		setDestType(DestType.valueOf(value));
	}

	public String getValueInConfig() {
		return valueInConfig;
	}

	@XmlTransient
	public DestType getDestType() {
		return destType;
	}

	public void setDestType(DestType destType) {
		this.destType = destType;
		// toString() is called on the argument, so a null destType throws NullPointerException.
		this.valueInConfig = destType.toString();
	}

}
