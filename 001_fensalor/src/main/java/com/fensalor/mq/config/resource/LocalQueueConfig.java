package com.fensalor.mq.config.resource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Title: MQ
 * Description: A config used for define a local queue.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class LocalQueueConfig extends AbstractLocalQueueConfig implements
		DispatchPolicyConfig {
	private static final long serialVersionUID = -4975919421212690517L;
	public LocalQueueConfig()
	{}
	@Override
	public QueueType getQueueType(){
		return QueueType.Local;
	}	
	/**
	 * Constructor with queue name.
	 * @param name The queue name.
	 */
	public LocalQueueConfig(String name) {
		super(name);
	}
}
