/*
 * Treats a topic as a target by storing into the topic broker's local queue, while reporting the
 * Topic type and the topic's name instead of the queue's.
 */
package com.fensalor.mq.net.transfer;

import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.topic.TopicBroker;

public class MQMessageTargetTopic extends MQMessageTargetQueue {
	private final TopicBroker broker;

	public MQMessageTargetTopic(TopicBroker broker) {
		super(broker.getLocalQueue());
		this.broker = broker;
	}

	@Override
	public DestType getTargetType() {
		return DestType.Topic;
	}

	@Override
	public String getName() {
		return broker.getTopicName();
	}

	@Override
	public String toString() {
		return "type:Topic , target:" + getName();
	}
}
