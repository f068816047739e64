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
 * Title: MQ
 * Description: A dispatch list config.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class DispatchListConfig implements Serializable{
	private static final long serialVersionUID = -705739758565433285L;
	/**
	 * Defaults to waiting for all targets when the XML omits the policy attribute.
	 */
	public static final int DEFAULT_DISPATCH_POLICY = DispatchPolicyConfig.WAIT_FOR_ALL;
	@XmlAttribute(name="policy") private int policy = DEFAULT_DISPATCH_POLICY;
	/**
	 * Each "dispatch-target" child element becomes one entry; the list is never null by default
	 * but a setter may replace it with null.
	 */
	@XmlElements({ @XmlElement(name = "dispatch-target", type = DispatchTargetConfig.class)})
	private List<DispatchTargetConfig> dispatchTargets= new ArrayList<DispatchTargetConfig>();

	/**
	 * Gets the dispatch policy to dispatch message to targets.
	 * @return The dispatch policy to dispatch message to targets.
	 */
	public int getPolicy() {
		return policy;
	}
	/**
	 * Sets the dispatch policy to dispatch message to targets.
	 * @param policy The dispatch policy to dispatch message to targets.
	 */
	public void setPolicy(int policy) {
		this.policy = policy;
	}
	/**
	 * Get a list of dispatch target configs added to this dispatch list.
	 * @return A list of dispatch target configs added to this dispatch list.
	 */
	public List<DispatchTargetConfig> getDispatchTargets() {
		return dispatchTargets;
	}
	/**
	 * Sets the list of dispatch target configs.
	 * @param dispatchTargets The list of dispatch target configs.
	 */
	public void setDispatchTargets(List<DispatchTargetConfig> dispatchTargets) {
		// The list is stored by reference, so later changes by the caller are visible here.
		this.dispatchTargets = dispatchTargets;
	}	
}
