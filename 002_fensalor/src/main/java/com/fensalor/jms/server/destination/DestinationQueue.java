/*
 * Queue destination that sends to one queue and receives or browses from another. The builder
 * supplies the send queue found by message redirection and, only for the local router, a receive
 * queue that may be null. initPermission must run first, because sendMessage and createConsumer
 * refuse the call while their flag is false. A send passes the size check and the send queue's
 * filter, is stamped with router and queue name, then goes through the transaction or the factory
 * built on the send queue.
 */
package com.fensalor.jms.server.destination;

import com.fensalor.jms.destination.QueueImpl;
import com.fensalor.jms.server.DestinationUtils;
import com.fensalor.jms.server.JMSBrowser;
import com.fensalor.jms.server.JMSConsumer;
import com.fensalor.jms.server.JMSSession;
import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.filter.MessageFilter;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.LocalQueueManager;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.selector.JmsUtils;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.selector.ParseException;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.QueueTransactionFactory;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSSecurityException;
import javax.transaction.xa.Xid;

/**
 *  1.发送消息
 *  2.创建consumer
 *  3.创建browser
 */
public class DestinationQueue extends AbstractJMSDestination {
	/**
	 * Target for sends; it also supplies the size limit and the filter.
	 */
	protected MessageQueue sndDest;
	/**
	 * Null for a remote router or when no local queue was found, in which case consumers and
	 * browsers fail.
	 */
	protected MessageQueue rcvDest;
	private LocalQueueManager queueMgr;
	
	protected DestinationQueue(QueueImpl q,MessageQueue sndDest,MessageQueue rcvDest,DestinationContext ctx) throws Exception{
		// The send queue's maximum size becomes this destination's limit, so sndDest must be
		// non-null here.
		super(q,ctx,sndDest.getMaxMessageSize());
		this.sndDest = sndDest;
		this.rcvDest = rcvDest;
		// Transactions created for this destination put their messages on the send queue.
		this.factory = new QueueTransactionFactory(this.sndDest);
		this.queueMgr = server.getLocalQueueManager();
	}
	
	public void sendMessage(JMSSession session, Xid x,WireMessage msg,MQTransaction t) throws Exception{
		if(!allowSnd){
    		throw new JMSSecurityException("User does not have permissions to do 'send ' on destination:"+destination.getName());
    	}
		
		//1.检查发布的消息的大小
		this.checkMessageSize(msg);
		
		//2.如果目的地存在过滤条件且满足过滤条件,则不发送到目的地
		MessageFilter ft = sndDest.getMessageFilter();
		// A true filter result drops the message silently: the call returns without error and
		// nothing is enqueued.
		if(ft != null && ft.doFilter(msg.getSystemProperties(), msg.getCustomizedProperties())){
			return;
		}
		
		//3.设置消息发送到的QUEUENAME,发送的目的地
		String routerName = destination.getRouterName();
        // When the address names no router, the local server's router name is used.
        msg.setDestRouter(routerName == null ? this.server.getRouterName() : routerName);
        msg.setDestination(this.destination.getLocalName());
        
        //4.发送消息到目的地
        this.internalSend(x, msg, t);
	}
	
    /**
     * Each permission is checked on its own, and a denied check leaves its flag false instead of
     * throwing, so a user may be able to send but not receive.
     */
    public void initPermission() {
        try {
            com.fensalor.mq.security.SecurityManager.getInstance()
    			.checkPermission(this.destination.getLocalName(), "send", this.ctx.getPrincipalUser(), DestType.Queue);
            allowSnd = true;
        } catch(Exception e){
        }
        
        try {
            com.fensalor.mq.security.SecurityManager.getInstance()
    			.checkPermission(this.destination.getLocalName(), "receive", this.ctx.getPrincipalUser(), DestType.Queue);
            allowRcv = true;
        } catch(Exception e){
        }    
    }
    
	public JMSConsumer createConsumer(JMSSession session, int ackmodel, String selectorStr, boolean noLocal) throws Exception {
		if(!allowRcv){
    		throw new JMSSecurityException("User does not have permissions to do 'receive' on destination:"
    				+destination.getName());
    	}
		
		// This check comes after the permission check, so an unauthorised user gets the security
		// error even when no local queue exists.
		if(rcvDest == null ){
			throw new MessageQueueException("Failed to find the destination:"+destination.toString());
		}    	
        
        MessageSelector selector = null;    
        
        try {
            // A selector syntax error is mapped to the JMS InvalidSelectorException.
            selector = JmsUtils.createMessageSelector(selectorStr);
        } catch (ParseException e) {
            throw new InvalidSelectorException(e.getMessage());
        }     
        
        return DestinationUtils.createJMSQueueConsumer(session, ackmodel, rcvDest, selector,this);    	
	}

	public com.fensalor.jms.server.JMSBrowser createBrowser(String selectorStr) throws Exception {
    	String routerName = destination.getRouterName();
    	// Browsing works only on the local router; an address that names another router fails
    	// before the queue is examined.
    	if(routerName != null && !routerName.equals(server.getRouterName())){
    		throw new InvalidDestinationException("Local queue not found: " + destination.getName());
    	}
    	
        // The receive queue is cast to LocalQueue; any other MessageQueue type would throw
        // ClassCastException.
        LocalQueue messageQueue = (LocalQueue)rcvDest;
        
        if(messageQueue == null) {
            throw new InvalidDestinationException("Local queue not found: " + destination.getName());
        }
        
        MessageSelector selector = null;
        
        try {
            selector = JmsUtils.createMessageSelector(selectorStr);
        } catch (ParseException e) {
            throw new InvalidSelectorException(e.getMessage());
        }
        
        // Browse permission is checked on every call rather than cached, and only after the
        // selector parses.
        checkBrowserPermission();
        
        return DestinationUtils.createBrowser(messageQueue, selector);
	}
	
	/**
	 * Whatever exception the security manager raises on denial is passed to the caller.
	 */
	protected void checkBrowserPermission() throws Exception{
		 com.fensalor.mq.security.SecurityManager.getInstance().checkPermission(this.destination.getLocalName(), "browse", 
	    			this.ctx.getPrincipalUser(), DestType.Queue);
	}

}
