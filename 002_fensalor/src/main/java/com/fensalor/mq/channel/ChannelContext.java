/*
 * Bundles what a channel's message handling needs: the server's message store provider, topic
 * manager, routing manager and thread pool, plus the queue repository and channel given by the
 * caller. The server services are read once, in the constructor. Topic and forward-queue lookups
 * delegate straight to the topic manager and routing manager. result is a mutable slot with no
 * synchronization, written with setResult and read with getResult.
 */
package com.fensalor.mq.channel;

import com.fensalor.mq.queue.DestinationException;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.QueueRepository;
import com.fensalor.mq.routing.RoutingManager;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.store.MessageStoreProvider;
import com.fensalor.mq.topic.TopicBroker;
import com.fensalor.mq.topic.TopicManager;
import com.fensalor.util.ThreadPool;

/**
 * 通道上下文,为通道适配器提供一个信息环境
 * 
 */
public class ChannelContext {
   
	/**
	 * 消息存储的提供器
	 */
	private final MessageStoreProvider msgStoreProvider;

	/**
	 * 主题管理器
	 */
	private final TopicManager topicMgr;

	/**
	 * 队列资源库
	 */
	private final QueueRepository queueRepository;

	/**
	 * 路由管理器
	 */
	private final RoutingManager routingMgr;
	
	/**
	 * 线程池
	 */
	private final ThreadPool threadPool;
   
	/**
	 * 消息通道
	 */
	private final Channel channel;
	
	/**
	 * 处理结果
	 */
	private Object result;
	
	/**
	 * @param server
	 * @param queueRepository
	 * @param channel
	 */
	public ChannelContext(MQServer server,
			QueueRepository queueRepository, Channel channel) {
		// server must be non-null; its getters are called only here, and the returned references
		// are kept for the life of the context.
		this.msgStoreProvider = server.getMessageStoreProvider();
		this.topicMgr = server.getTopicManager(); 
		this.routingMgr = server.getRoutingManager();
		this.threadPool = server.getThreadPool();
		this.queueRepository = queueRepository;
		this.channel = channel;
	}
	
	/**
	 * 获取转发队列
	 * @param queueName
	 * @return MessageQueue
	 * @throws DestinationException
	 */
	public MessageQueue getForwardQueue(String queueName) throws DestinationException{
		// Looks the queue up through the routing manager, not the queue repository.
		return routingMgr.getForwardQueue(queueName);
	}
   
	/**
	 * 获取主题
	 */
	public TopicBroker getTopic(String topicName) throws MessageQueueException{
		return topicMgr.getTopicBroker(topicName);
	}

	/**
	 * 创建一个主题
	 */
	public TopicBroker createTopic(String topicName) throws MessageQueueException{
		// The topic is created with a null MessageStoreProvider instead of this context's
		// msgStoreProvider.
		return topicMgr.createTopicBroker(topicName, (MessageStoreProvider)null);
	}

	/**
	 * 获取线程池
	 */
	public ThreadPool getThreadPool() {
		return threadPool;
	}

	/**
	 * 获取消息通道.
	 * @return Channel 消息通道
	 */
	public Channel getChannel() {
		return channel;
	}

	/**
	 * 返回队列库
	 */
	public QueueRepository getQueueRepository() {
		return queueRepository;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
	
}
