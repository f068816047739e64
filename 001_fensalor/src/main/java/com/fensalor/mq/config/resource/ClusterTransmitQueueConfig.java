/*
 * Local queue config for cluster transmission whose durability is fixed off: isDurable returns
 * false whatever the inherited durable field holds.
 */
package com.fensalor.mq.config.resource;

public class ClusterTransmitQueueConfig extends AbstractLocalQueueConfig {

	private static final long serialVersionUID = -7991055960641426259L;

	public ClusterTransmitQueueConfig() {
		super();
	}

	public ClusterTransmitQueueConfig(String name) {
		super(name);
	}

	@Override
	public boolean isDurable() {
		return false;
	}

	@Override
	public QueueType getQueueType() {
		return QueueType.ClusterTransmit;
	}
}
