package com.fensalor.mq.message;

import com.fensalor.mq.queue.MessageQueueListener;

/**
 * 消息监听器因故被取消异常事件处理接口
 * 
 *
 */
public interface ListenerCancelledEventHandler
{
		/**
		 * 故监听器被取消事件，在消费监听器发生错误导致监听中断后触发
		 * 
		 * @param listener 取消的消息监听器
		 */
		public void onListenerCancelled(MessageQueueListener listener);
}
