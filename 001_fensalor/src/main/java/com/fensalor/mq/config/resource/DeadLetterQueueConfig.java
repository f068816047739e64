/*
 * Local queue config that reports the dead-letter queue type; everything else, including name
 * handling, comes from its parent classes.
 */
package com.fensalor.mq.config.resource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Only annotated members are bound from XML.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class DeadLetterQueueConfig extends AbstractLocalQueueConfig {
	private static final long serialVersionUID = -975919421212690517L;

	public DeadLetterQueueConfig() {
		super();
	}

	@Override
	public QueueType getQueueType() {
		return QueueType.DeadLetter;
	}

	public DeadLetterQueueConfig(String name) {
		super(name);
	}

	@Override
	public void setName(String name) {
		// Delegates to the parent setName without adding any rule.
		super.setName(name);
	}

}
