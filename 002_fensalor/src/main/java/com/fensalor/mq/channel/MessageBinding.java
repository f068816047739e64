package com.fensalor.mq.channel;

import com.fensalor.mq.message.WireMessage;

/**
 * MQ连接适配器，监控接入的消息，并进行改变，多用于消息协议之间的转换
 */
public interface MessageBinding {
	
	/**
	 * 扩展点：com.fensalor.mq.channel.binding
	 */
	public static final String POINT_ID = "com.fensalor.mq.channel.binding";
	
	/**
	 * 监控消息，决定是否持久化此消息，或进行其它的操作
	 * @param msg
	 * @param context
	 * @return true 说明此连接监控了此消息，false，则没有监控它
	 */
	boolean bind(WireMessage msg, ChannelContext context) throws Exception;
}
