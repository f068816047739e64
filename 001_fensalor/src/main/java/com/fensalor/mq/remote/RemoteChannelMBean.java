/*
 * JMX management view of a channel, implemented by RemoteChannel, exposing its ids, protocol,
 * priority, peer-closed flag and buffer sizes, with priority and send buffer size writable.
 */
package com.fensalor.mq.remote;

import javax.management.ObjectInstance;

public interface RemoteChannelMBean extends AbstractConnectionMBean {
	/** 返回管理此channel的ChannelConnection对应的MBean实例. */
	public ObjectInstance getConnectionObjectInstance();

	/** 返回此channel的协议名称 */
	public String getProtocolName();

	public int getPriority();

	public void setPriority(int priority);

	public int getChannelId();

	public int getRemoteChannelId();

	public boolean isPeerClosed();

	public int getSendBufferSize();

	public void setSendBufferSize(int size);

	public int getSendBufferDataSize();

	public int getReceiveBufferDataSize();
}
