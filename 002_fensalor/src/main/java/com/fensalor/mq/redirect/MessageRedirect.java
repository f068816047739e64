/*
 * Resolves a destination name to the MessageQueue a message should be put on, after splitting the
 * name into a local name and a router name. For the local router it picks a cluster transmit
 * queue, a local queue or a local topic's queue, and throws when none exists. For any other router
 * it tries a configured redirect rule first. Failing that, it uses the routing manager's forward
 * queue when routing is on, and otherwise a default queue named after the router. The rules come
 * from the RedirectMapManager instance taken at construction, so that manager must be created
 * before this class.
 */
package com.fensalor.mq.redirect;

import com.fensalor.logging.Logger;
import com.fensalor.mq.cluster.ClusterManager;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.QueueRepository;
import com.fensalor.mq.routing.RoutingManager;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.topic.TopicManager;
import com.fensalor.mq.util.DestinationUtils;

/**
 * 队列重定向逻辑的封装类。分别处理本地队列或主题，集群队列和跨网域的队列投递消息的情况。
 */
public class MessageRedirect {
	//默认路由队列名的前缀
    private static final String DEF_PREFIX = "to"; 
    private final Logger log = Logger.getLogger(MessageRedirect.class.getName());
    
    private final MQServer server;
    private final QueueRepository qRepository;
    private final RedirectMapManager redirectMgr;

    public MessageRedirect(MQServer _server) {
        server = _server;
        qRepository = server.getQueueRepository();
        redirectMgr = RedirectMapManager.getInstance();
    }

    public MessageQueue redirectMessage(String destinationName) throws Exception {
        return redirectMessage(DestinationUtils.getLocalName(destinationName),
                DestinationUtils.getRouterName(destinationName));
    }
    
    public MessageQueue redirectMessage(String localName, String routerName) throws Exception {
        if (server.isLocalRouter(routerName)) {
        	//处理本地队列/主题
            return binding2Local(localName, routerName);
        } else {
        	//处理非本地队列/主题，要根据具体情况应用重定向、默认路由、集群转发
            return binding2Remote(localName, routerName);
        }
    }

    /**
     * 处理本地队列/主题
     */
	private MessageQueue binding2Local(String localName, String routerName)
    		throws Exception {
    	//获取本地队列
        MessageQueue localQueue = binding2LocalQueue(localName, routerName);
        if (null == localQueue) {
        	//尝试获取本地主题
            localQueue = binding2LocalTopic(localName, routerName);
        }
        
        // Reached when neither a queue nor a topic matched, so the local path gives callers an
        // exception rather than null.
        if (null == localQueue) {
        	throw new Exception("Failed to find the local destination:"+localName+"@"+routerName);
        }
        
        return localQueue;
    }

    /**
     * 获取本地主题
     */
    private MessageQueue binding2LocalTopic(String localName, String routerName) {   	
        try {
        	// A missing topic shows up as MessageQueueException and is turned into null, so
        	// binding2Local can report one combined failure.
        	return server.getTopicManager().getTopicBroker(localName).getLocalQueue();
    	} catch (MessageQueueException e) {
    		return null;
    	}
    }

    /**
     * 获取本地队列
     */
    private MessageQueue binding2LocalQueue(String localName, String routerName)
    		throws Exception {
        // Cluster membership wins over an existing local queue when the name is a member on this
        // router. Membership under other routers applies only when no local queue or topic was
        // found.
        ClusterManager clusterManager = server.getClusterManager();

        //首先查询本地是否存在此服务名为其名称的队列
        MessageQueue localQueue = getLocalMessageQueue(localName);
        
        //判断消息是否要创建集群传输队列
        //如果队列是该路由上某个队列的集群成员，
        //或者本地不存在这个队列，但是这个队列是集群里某个队列的集群成员，
        //则需要创建集群队列，向集群传输消息。
        if (clusterManager.isClusterMember(localName, routerName) ||
                (localQueue == null && clusterManager.isClusterMember(localName))) {
            try {
                localQueue = clusterManager.getOrCreateClusterTransmitQueue(localName);
            } catch (Exception e) {
                // Failure to build the transmit queue is logged and rethrown, so resolution fails
                // instead of falling back to the local queue.
                log.error("Error occured when get ClusterTransmitQueue", e);
                throw e;
            }
        }
        
        return localQueue;
    }

    /**
     * 处理非本地队列/主题
     */
    private MessageQueue binding2Remote(String localName, String routerName) throws Exception {
    	//首先查找是否有重定向
        MessageQueue redirectQueue = redirect(localName, routerName);
        if (null == redirectQueue) {
        	//未使用重定向，则查找是否已定义路由转发器
            RoutingManager routingManager = server.getRoutingManager();
            // The redirect rule was checked first, so a matching rule takes precedence over both
            // the forward queue and the default route.
            if (server.isUsedRouting()) {
            	//定义了路由转发器，则获取到对应的转发队列
                redirectQueue = routingManager.getOrCreateForwardQueue(routerName);
            } else {
            	//未定义路由转发器，则获取默认路由
                redirectQueue = binding2Default(routerName);
            }
        }
        
        // Unlike the local path, nothing throws here when no queue is found; a null from the
        // repository reaches the caller.
        return redirectQueue;
    }

    /**
     * 使用默认路由时的队列查找 
     */
    private MessageQueue binding2Default(String routerName) {
    	// The default route's queue name is the prefix plus the router name, so router R2 gives
    	// queue toR2.
    	return qRepository.getMessageQueue(MessageRedirect.DEF_PREFIX + routerName);
    }
    
    /**
     * 查找重定向 
     */
    private MessageQueue redirect(String name, String routerName) {
        // Rules are looked up by router name and then matched against the local queue name; a null
        // target means no redirect applies.
        String queueName = redirectMgr.redirect(routerName, name);
        if (null != queueName) {
            return qRepository.getMessageQueue(queueName);
        } else {
            return null;
        }
    }

    /**
     * 获取本地队列或主题
     */
    private MessageQueue getLocalMessageQueue(String name) {
        MessageQueue queue = qRepository.getMessageQueue(name);
        try {
            // Topics are checked only when no queue of that name exists, so a queue hides a topic
            // with the same name.
            if (queue == null) {
                TopicManager topicManager = server.getTopicManager();
                if (topicManager.contains(name)) {
                    queue = topicManager.getTopicBroker(name).getLocalQueue();
                }
            }
            return queue;
        } catch (MessageQueueException e) {
            return null;
        }
    }

}
