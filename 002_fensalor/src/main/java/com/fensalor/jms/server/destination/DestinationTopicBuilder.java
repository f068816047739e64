/*
 * Singleton builder for topic descriptors. It resolves the router, defaulting to the local one,
 * tries redirection for a publish queue, and on the local router collects every topic broker
 * matching the pattern. Other descriptor types yield null.
 */
package com.fensalor.jms.server.destination;

import com.fensalor.jms.destination.DestinationImpl;
import com.fensalor.jms.destination.TopicImpl;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.redirect.MessageRedirect;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.topic.TopicBroker;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过DestinationImpl创建DestinationTopic
 */
public class DestinationTopicBuilder implements DestinationBuilder {
    private static final DestinationTopicBuilder instance = new DestinationTopicBuilder();
    
    private DestinationTopicBuilder(){
    	
    }
    
    public static final DestinationTopicBuilder getInstance(){
    	return instance;
    }
	
	public JMSDestination build(DestinationImpl d, DestinationContext ctx)throws Exception {
		DestinationTopic dt = null;
		if(d instanceof TopicImpl){
			TopicImpl t = (TopicImpl)d;
			MQServer server = MQServer.getInstance();
			String routerName = t.getRouterName();
			String topicPattern = t.getLocalName();
			if(routerName == null){
				routerName = server.getRouterName();
			}
			
			MessageQueue dest = null;
			List<TopicBroker> tbrokers = new ArrayList<TopicBroker>();
			
			MessageRedirect mrd = server.getMessageRedirect();
			try{
			   // A redirection failure is swallowed and leaves dest null, so the destination is
			   // still built for subscribing and only publishing fails.
			   dest = mrd.redirectMessage(topicPattern,routerName);
			}catch(Exception e){
			}
			
			// On a remote router the broker list stays empty, so subscriptions are refused later.
			if(server.isLocalRouter(routerName)){
				//只有到达本地则指定匹配的所有brokers
				tbrokers = server.getTopicManager().matchTopicBrokers(topicPattern);
			}
			
			dt = new DestinationTopic(t,dest,topicPattern,tbrokers,ctx); 		
		}
		
		return dt;
	}
}
