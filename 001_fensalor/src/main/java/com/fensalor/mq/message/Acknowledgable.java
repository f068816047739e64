package com.fensalor.mq.message;

import com.fensalor.mq.queue.MessageQueueException;

/**
 * Message资源管理器
 *
 */
public interface Acknowledgable
{
	/**
	 * 确认消息不再存储于消息队列中
	 * 
	 * @param handle 消息句柄
	 */
	public void acknowledge(MessageHandle handle)
    throws MessageQueueException;
}
