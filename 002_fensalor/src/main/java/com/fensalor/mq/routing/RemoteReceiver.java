/*
 * Takes a WireMessage that has reached this router and places it. If its destination router is
 * another router, the message goes onto that router's forward queue. Otherwise it goes into the
 * local queue with the destination's name, then into the local queue of a topic with that name,
 * and finally to the server's message bindings. The constructor registers the instance with the
 * RoutingManager as a route listener and close() removes it; the route callbacks do nothing.
 */
package com.fensalor.mq.routing;

import com.fensalor.logging.Logger;
import com.fensalor.mq.EnqueueCtrlException;
import com.fensalor.mq.channel.ChannelContext;
import com.fensalor.mq.channel.MessageBinding;
import com.fensalor.mq.filter.MessageFilter;
import com.fensalor.mq.filter.MessageFilterException;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.QueueRepository;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.topic.TopicBroker;
import com.fensalor.mq.transaction.TransactionId;

import javax.transaction.xa.XAException;

public class RemoteReceiver implements RouteEventListener{

	private final QueueRepository qRepository;
	private final MQServer server;
	private final RoutingManager routingMgr;
	private Logger log;

	/**
	 * Server, logger and queue repository are read from the manager once. The listener stays
	 * attached until close() is called.
	 */
	RemoteReceiver(RoutingManager routingMgr) {
		this.routingMgr = routingMgr;
		this.server = routingMgr.getServer();
		log = routingMgr.getLogger();
		routingMgr.addRouteEventListener(this);
		qRepository = server.getQueueRepository();
	}

	/**
	 * Always throws; messages enter through forwardMessage instead.
	 */
	public int confirmForwardMessage(MessageHandle messageHandle)
			throws MessageQueueException, XAException {
		throw new UnsupportedOperationException("Unsupported forward confirm message.");
	}

	/**
	 * 消息已经到达目的路由，检查目的地，将消息放入指定目的地
	 * 
	 * @param message
	 * @throws Exception
	 */
	private int confirmDestination(WireMessage message) throws Exception {
		String destRouter = message.getDestRouter();
		String destination = message.getDestination();
		try {
			// A remote destination router means the message is put on the forward queue the
			// manager returns for it, so it travels on instead of being delivered here.
			if (!server.isLocalRouter(destRouter)) {
				return sendToQueue(message,
						routingMgr.getForwardQueue(destRouter));
			}
			// Queue name is tried first, then a topic with the same name. Only when both give null
			// does control leave the try and reach the bindings.
			MessageQueue messageQueue = qRepository.getMessageQueue(destination);
			if (messageQueue == null) {
				messageQueue = getQueueFromTopic(destination);
			}
			if (messageQueue != null) {
				return sendToQueue(message, messageQueue);
			}
		}catch(EnqueueCtrlException e){
			log.warning("Conflict of enqueue ctrl.", e);
			throw e;
		} catch (Exception e) {
			log.warning(String.format("Failed to send message to %s@%s", destination,destRouter), e);
			throw e;
		}
		// This call sits outside the try, so its failures are not logged by the catches above.
		return confirmExtDestination(message);
	}

	
	/**
	 * 取得指定Topic的本地队列
	 *
	 */
	private MessageQueue getQueueFromTopic(String destination){
		// A MessageQueueException from the topic lookup means no such topic. It becomes null,
		// which sends the caller on to the bindings.
		try {
			return server.getTopicManager().getTopicBroker(destination)
					.getLocalQueue();
		} catch (MessageQueueException e) {
			/*
			 * 无此Topic
			 */
			return null;
		}
	}
	
	private int confirmExtDestination(WireMessage message)
			throws MessageQueueException {
		try {
			MessageBinding messageBindings = server.getMessageBindings();
			// A fresh context is built for each message and bind stores its result there. A
			// non-Integer result fails the cast inside the try and is wrapped like any other
			// error.
			ChannelContext channelContext = new ChannelContext(server,
					server.getQueueRepository(), null);
			if (messageBindings.bind(message, channelContext)) {
				return (Integer) channelContext.getResult();
			}
		} catch (Exception e) {
			throw new MessageQueueException(String.format(
					"Error occured when send message to %s@%s.", message.getDestination(),
					message.getDestRouter()), e);
		}
		// Reached when bind returns false and no binding accepted the message.
		throw new MessageQueueException(String.format(
				"Unsupported to send message to %s@%s.",
				message.getDestination(), message.getDestRouter()));
	}

	/**
	 * 消息已经到达目的路由，将消息放入指定的TOPIC的Broker队列。
	 * 
	 * @param message
	 * @param broker
	 * @throws MessageQueueException
	 * @throws XAException
	 */
	private int sendToTopic(WireMessage message, TopicBroker broker)
			throws MessageQueueException, XAException {
		try{
			// When doFilter returns true the message is not put into the broker, yet 2 is still
			// returned, as on success.
			MessageFilter filter = broker.getLocalQueue().getMessageFilter();
			if(filter != null){
				if(filter.doFilter(message.getSystemProperties(),
						message.getCustomizedProperties()))
					return 2;
			}
		}catch(MessageFilterException e){
			throw new MessageQueueException("Filter message failed.");
		}
		
		// Put and commit run in a transaction of their own. On a MessageQueueException it is
		// rolled back, a failing rollback is ignored, and the original exception is rethrown.
		TransactionId txid = broker.createTransaction(null);
		try {
			broker.putMessage(txid, message);
			broker.commit(txid, true);
			
		} catch (MessageQueueException e) {
			try {
				broker.rollback(txid);
			} catch (MessageQueueException e1) {
			}
			throw e;
		}

		return 2;
	}

	/**
	 * 消息已经到达目的路由，将消息放入指定的队列
	 * 
	 * @param message
	 * @param messageQueue
	 * @throws MessageQueueException
	 * @throws XAException
	 */
	private int sendToQueue(WireMessage message, MessageQueue messageQueue)
			throws MessageQueueException, XAException {
		try{
			// Same rule as the topic path: a true doFilter skips the enqueue and still returns 2.
			MessageFilter filter = messageQueue.getMessageFilter();
			if(filter != null){
				if(filter.doFilter(message.getSystemProperties(),
						message.getCustomizedProperties()))
					return 2;
			}
		}catch(MessageFilterException e){
			throw new MessageQueueException("Filter message failed.");
		}
		
		// Each message gets its own transaction, so a failed put or commit rolls back only this
		// message.
		TransactionId txid = messageQueue.createTransaction();
		try {
			messageQueue.putMessage(txid, message);
			messageQueue.commit(txid, true);
		} catch (MessageQueueException e) {
			try {
				messageQueue.rollback(txid);
			} catch (MessageQueueException e1) {
			}
			throw e;
		}

		return 2;
	}

	public int forwardMessage(WireMessage message) throws Exception {
		return confirmDestination(message);
	}

	@Override
	public void routeAdded(RouteEvent event) {
	}

	@Override
	public void routeRemoved(RouteEvent event) {

	}

	/**
	 * Detaches the instance from the manager's listener list.
	 */
	public void close() {
		routingMgr.removeRouteEventListener(this);
	}
}
