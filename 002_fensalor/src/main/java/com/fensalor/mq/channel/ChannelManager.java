/*
 * Abstract base for channel managers; it adds a single lookup to MQManager: getChannel, which
 * finds a channel by its protocol header.
 */
package com.fensalor.mq.channel;

import com.fensalor.mq.manager.MQManager;

/**
 * 通道管理器的抽象基类
 */
public abstract class ChannelManager extends MQManager implements ChannelManagerMBean {
	
	protected ChannelManager(String name) {
		super(name);
	}
	
	/**
	 * 根据名字获取一个通道
	 * @return AbstractChannel
	 */
	public abstract AbstractChannel getChannel(String protocolHeader);
}
