/*
 * Singleton builder for queue descriptors. It resolves the router, defaulting to the local one,
 * asks message redirection for the send queue and fails if there is none. On the local router it
 * also looks up a receive queue. Other descriptor types yield null, so a chain can try the next
 * builder.
 */
package com.fensalor.jms.server.destination;

import com.fensalor.jms.destination.DestinationImpl;
import com.fensalor.jms.destination.QueueImpl;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.redirect.MessageRedirect;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.topic.TopicBroker;
import com.fensalor.mq.topic.TopicManager;

import javax.jms.InvalidDestinationException;

/**
 * 通过DestinationImpl创建DestinationQueue
 */
public class DestinationQueueBuilder implements DestinationBuilder {
	private static final DestinationQueueBuilder instance = new DestinationQueueBuilder();
    
    private DestinationQueueBuilder(){
    	
    }
    
    public static final DestinationQueueBuilder getInstance(){
    	return instance;
    }
	
	public JMSDestination build(DestinationImpl d, DestinationContext ctx)
			throws Exception {
		DestinationQueue dq = null;
		if(d instanceof QueueImpl){
			QueueImpl q = (QueueImpl)d;
			MQServer server = MQServer.getInstance();
			String routerName = q.getRouterName();
			String queueName = q.getLocalName();
			if(routerName == null){
				routerName = server.getRouterName();
			}
			
			//只有是本地路由时，才获取本地queue用于接收消息
			MessageQueue rcvDest = null;
			//发送消息的queue通过消息重定向获取
			MessageQueue sndDest = null;
			MessageRedirect mrd = server.getMessageRedirect();
			
			// Redirection decides where sends go, which may be a remote queue; a null result means
			// the queue is unknown there. For example, an unresolved "orders" on router R2 throws
			// InvalidDestinationException.
			if(((sndDest = mrd.redirectMessage(queueName, routerName)) ==null)){
				throw new InvalidDestinationException(String.format("Failed to find the queue:%s@%s",queueName,routerName));
			}
			
			// Remote routers get no receive queue, so consumers on them are refused later.
			if(server.isLocalRouter(routerName)){
				rcvDest = getLocalMessageQueue(queueName,server);
			}
			
			dq = new DestinationQueue(q,sndDest,rcvDest,ctx);
		}
		return dq;
	}
	
	protected MessageQueue getLocalMessageQueue(String queueName,MQServer server){
		// A plain queue is looked up first; if there is none, the local queue of a topic broker
		// with the same name is used.
		MessageQueue messageQueue=server.getQueueRepository().getMessageQueue(queueName);
		try{			
			if(messageQueue == null){
				TopicManager tm = server.getTopicManager();
				if(tm.contains(queueName)){
					TopicBroker tb = tm.getTopicBroker(queueName);
					messageQueue = tb.getLocalQueue();
				}
			}
		}catch(MessageQueueException e){
			return null;
		}
		return messageQueue;
	}
}
