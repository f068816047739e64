/*
 * Management view of MQMessageSender: its flow-control limits, the outstanding and remote-credit
 * counters, the source's name and state, and operations to close the sender or ask the remote for
 * fresh credit.
 */
package com.fensalor.mq.remote.transfer;

public interface MQMessageSenderMBean {
	/**
	 * 得到本地端允许的最大不确定消息的数量,当超过此数据时，发送操作将被暂停。
	 */
	int getMaxUnAckCount();

	/**
	 * 得到本地端允许的最大不确定消息的大小,当超过此字节数时，发送操作将被暂停。
	 */
	long getMaxUnAckSize();

	/**
	 * 设置本地端允许的最大不确定消息的数量和大小
	 */
	void setMaxUnAck(int maxCount, long maxSize);

	boolean isClosed();

	void close();

	/**
	 * 协议名。
	 */
	String getProtocolName();

	boolean queryTargetAvailable();

	long getUnAckSize();

	int getUnAckCount();

	long getTargetAvailableSize();

	int getTargetAvailableCount();
	
	String getSourceName();
	
	int getSourceState();
}
