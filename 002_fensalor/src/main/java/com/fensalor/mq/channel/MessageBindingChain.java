/*
 * Combines several MessageBindings into one: bind asks each binding in the order it was added and
 * stops at the first that returns true.
 */
package com.fensalor.mq.channel;

import com.fensalor.mq.message.WireMessage;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 消息监控链，把多个Binding组合起来用
 * @see MessageBinding
 */
public class MessageBindingChain implements MessageBinding {
	
	/**
	 * 监控链，以数组存放监控器
	 */
	private final  CopyOnWriteArrayList<MessageBinding> bindings = new CopyOnWriteArrayList<MessageBinding>();
	
	/**
	 * 添加一个连接监控
	 * @param binding
	 * @return
	 */
	public boolean addMessageBinding(MessageBinding binding){
		// Duplicates, judged by equals, are not added again, and the call then returns false.
		return bindings.addIfAbsent(binding);
	}
	
	/**
	 * 移除一个MessageBinding
	 * @param binding
	 * @return
	 */
	public boolean removeMessageBinding(MessageBinding binding){
		return bindings.remove(binding);
	}
	
	/**
	 * 执行监控链，直到有一个监控器监控了这个消息或者全部结束
	 */
	public boolean bind(WireMessage msg, ChannelContext context) throws Exception {
		// The loop walks a snapshot of the copy-on-write list, so bindings added or removed during
		// a pass do not affect it. An exception from a binding skips the rest, and an empty chain
		// returns false.
		for(MessageBinding binding : bindings){
			if (binding.bind(msg,context)){
				return true;
			}
		}
		return false;
	}
}
