/*
 * Topic destination that publishes to one queue, found by redirecting the topic pattern, and
 * subscribes through the list of matching topic brokers. The publish queue may be null; then the
 * size limit is -1, no factory exists and every send fails. initPermission sets three flags:
 * publish on the pattern, plus subscribe and durable subscribe, each granted only if every
 * matching broker's topic passes. Temporary consumers use the "template" option or the server's
 * default template queue, while durable consumers register a subscription with the topic manager.
 */
package com.fensalor.jms.server.destination;

import com.fensalor.jms.destination.TopicImpl;
import com.fensalor.jms.server.DestinationUtils;
import com.fensalor.jms.server.JMSConsumer;
import com.fensalor.jms.server.JMSSession;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.selector.JmsUtils;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.selector.ParseException;
import com.fensalor.mq.topic.DurableSubscription;
import com.fensalor.mq.topic.TopicBroker;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.QueueTransactionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSSecurityException;
import javax.transaction.xa.Xid;

/**
 *  1.发布消息
 *  2.创建临时consumer
 *  3.创建持久consumer
 */
public class DestinationTopic extends AbstractJMSDestination {
	/**
	 * Publish queue; null when redirection failed in the builder.
	 */
	protected MessageQueue dest;
	/**
	 * Text form of the owning connection's id, stamped on each published message.
	 */
	protected String connectionId;
	protected boolean allowRcvDurable;
	/**
	 * Temporary and durable subscriptions each hold their own copy of the same broker list.
	 */
	protected List<TopicBroker> brokersRcvTemp;
	protected List<TopicBroker> brokersRcvDura;
    protected final Map<Integer, Integer> sndTokens;
    protected String topicPattern;
    
	
	
	protected DestinationTopic(TopicImpl t,MessageQueue dest,String topicPattern,List<TopicBroker> tbrokers,DestinationContext ctx) throws Exception{
		// -1 disables the size check when there is no publish queue.
		super(t,ctx,dest==null?-1:dest.getMaxMessageSize());
		this.dest = dest;
		this.connectionId = ctx.getConnectionId().toString();		
		if(dest != null){
			// Without a publish queue the factory stays null; sendMessage rejects that case before
			// internalSend would use it.
			this.factory = new QueueTransactionFactory(this.dest);		
		}
		this.brokersRcvTemp = new ArrayList<TopicBroker>(tbrokers);
		this.brokersRcvDura = new ArrayList<TopicBroker>(tbrokers);
		this.sndTokens = new HashMap<Integer, Integer>();
		this.topicPattern = topicPattern;
	}
	
	public void sendMessage(JMSSession session, Xid x, WireMessage msg,MQTransaction t) throws Exception {
		if(!allowSnd){
    		throw new JMSSecurityException("User does not have permissions to do 'publish' on destination:"
    				+destination.getName());
    	}
		
		// This check comes after the publish permission check, so a denied user gets the security
		// error first.
		if(dest == null ){
			throw new Exception("Failed to find the topic:"+topicPattern);
		}
		
		//检查消息的大小
		this.checkMessageSize(msg);
		
		msg.setConnectionId(connectionId);
		String routerName = destination.getRouterName();
        msg.setDestRouter(routerName == null ? this.server.getRouterName() : routerName);
        msg.setDestination(this.destination.getLocalName());
        
        internalSend(x,msg,t);
	}

	public void initPermission() {
		try {
            com.fensalor.mq.security.SecurityManager.getInstance()
    			.checkPermission(this.destination.getLocalName(), "publish", this.ctx.getPrincipalUser(), DestType.Topic);
            allowSnd = true;
        } catch(Exception e){
        }
        
        //创建临时接收者的权限检查
        boolean canRcv = true;
        // One denied topic revokes subscribe for the whole destination; for example, a pattern
        // matching topics A and B with B denied gives allowRcv false. An empty list leaves the
        // flag true, but createConsumer then rejects the call.
        for (TopicBroker it : brokersRcvTemp) {
            try {
            	String topicName = it.getTopicName();
            	com.fensalor.mq.security.SecurityManager.getInstance().
                    checkPermission(topicName, "subscribe", ctx.getPrincipalUser(), DestType.Topic);
            } catch (Exception e1) {
            	canRcv = false;
            	break;
            }
        }
        allowRcv=canRcv;
        
        //创建持久接收者的权限检查
        canRcv = true;
        // The same all-or-nothing rule applies to durable subscriptions.
        for (TopicBroker it : brokersRcvDura) {
            try {
            	String topicName = it.getTopicName();
            	com.fensalor.mq.security.SecurityManager.getInstance().
                    checkPermission(topicName, "subscribe-durable", ctx.getPrincipalUser(), DestType.Topic);
            } catch (Exception e1) {
            	canRcv = false;
            	break;
            }
        }
        allowRcvDurable = canRcv;
	}

    public JMSConsumer createConsumer(JMSSession session, int ackmodel, String selectString, boolean noLocal) throws Exception {
    	if(!this.allowRcv){
    		throw new JMSSecurityException("User does not have permissions to do 'subscribe' on destination:"
    				+destination.getName());
    	}
    	
    	// The list is empty for a remote router or for a pattern that matches no topic.
    	if(this.brokersRcvTemp.size() == 0){
    		throw new Exception("Failed to find any topic for the consumer.");
    	}
    	
        MessageSelector selector = null;
        
        try {
            selector = JmsUtils.createMessageSelector(selectString);
        } catch (ParseException e) {
            throw new InvalidSelectorException(e.getMessage());
        }
        
        // The per-destination option overrides the server's default template queue.
        String t = this.getOption("template");
        if(t == null){
        	t = server.getDefaultTemplateQueueName();
        }
        
    	return DestinationUtils.createJMSTopicConsumer(session, ackmodel, t, this.brokersRcvTemp, 
    			selector, noLocal,this);
    }    

	public JMSConsumer createDurableConsumer(JMSSession session,
			String connectionId, String requestId, int ackmodel,String selectString, boolean noLocal)
			throws Exception {
    	if(!this.allowRcvDurable){
    		throw new JMSSecurityException("User does not have permissions to do 'subscribe-durable' on destination:"
    				+destination.getName());
    	}
    	
    	if(this.brokersRcvDura.size() == 0){
    		throw new Exception("Failed to find any topic for the consumer.");
    	}
    	
        try {
            // The selector is parsed only to validate it; the raw string is what goes into the
            // subscription.
            JmsUtils.createMessageSelector(selectString);
        } catch (ParseException e) {
            throw new InvalidSelectorException(e.getMessage());
        }
        
        DurableSubscription tb;
		try {
			// Here the raw "template" option, which may be null, is passed without the server
			// default; a MessageQueueException is converted to a JMS exception.
			tb = server.getTopicManager().subscribe(connectionId, requestId, this.getOption("template"), 
					this.brokersRcvDura, this.topicPattern, selectString);
			return DestinationUtils.createJMSDurableTopicConsumer(session, ackmodel, tb, noLocal,this);
		} catch (MessageQueueException e) {
			throw JMSExceptionConverter.convert(e);
		}
	}
}
