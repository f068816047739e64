/*
 * Shared base for queue and topic destinations. The constructor parses the query part of the
 * destination URI into an options map and records the server, context, id and size limit.
 * Subclasses then assign the transaction factory and set the send and receive flags.
 * checkMessageSize rejects oversized messages before a subclass routes them. internalSend either
 * stages the message on the caller's transaction or puts it directly through the factory.
 */
package com.fensalor.jms.server.destination;

import com.fensalor.jms.destination.DestinationImpl;
import com.fensalor.logging.Logger;
import com.fensalor.mq.EnqueueCtrlException;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.MQTransactionFactory;
import com.fensalor.mq.util.MessageUtils;
import com.fensalor.mq.util.StringUtils;

import java.net.URI;
import java.util.Map;

import javax.transaction.xa.Xid;

/**
 *  Topic和Queque的抽象类
 */
public abstract class AbstractJMSDestination implements JMSDestination {
    protected final String id;
    protected final Map<String, String> options;
    protected final DestinationImpl destination;
    protected final com.fensalor.logging.Logger log;
    /**
     * Left null here; each subclass assigns it, and internalSend passes it to
     * MessageUtils.putMessage when there is no transaction.
     */
    protected MQTransactionFactory factory;
    //是否允许发布消息
    protected boolean allowSnd = false;
    //是否允许接收消息
    protected boolean allowRcv = false;
    
    protected final DestinationContext ctx;
    protected final MQServer server;
    protected int maxMsgSize;
    
    protected AbstractJMSDestination(DestinationImpl d, DestinationContext ctx,int maxMsgSize) throws Exception{
    	// Parsing runs first and throws on a malformed URI, so no destination object is created
    	// for a bad address.
    	this.options = parseUri(d.getUri());
    	destination = d;
    	log = com.fensalor.logging.Logger.getLogger("AMQ.Destination."+d.getName());
    	this.ctx = ctx;   	
    	server = MQServer.getInstance();
    	this.id = d.getAddress();
    	this.maxMsgSize = maxMsgSize;
    }
   
    public String getId() {
        return this.id;
    }

    public String getOption(String key) {
        return options.get(key);
    }

    public String getOption(String key, String def) {
        String val = options.get(key);
        return (val == null) ? def : val;
    }

    public int getOptionIntValue(String key, int def) {
        String val = options.get(key);
        // A non-numeric value makes Integer.parseInt throw NumberFormatException rather than fall
        // back to def.
        return (val == null) ? def : Integer.parseInt(val);  
    }  
    
    public boolean getOptionBooleanValue(String key, boolean def){
    	String val = options.get(key);
        // Boolean.valueOf gives false for anything other than "true" in any case, so "yes" yields
        // false even when def is true.
        return (val == null) ? def : Boolean.valueOf(val);
    }

    public boolean containsOptions(String name) {
        return options.containsKey(name);
    }

    public String getDestination() {
        return destination.getLocalName();
    }

    public String getRouterName() {
        return destination.getRouterName();
    }
    
    protected Map<String, String> parseUri(String uri) throws Exception{
    	// Spaces, pipes and carets are percent-escaped because java.net.URI rejects them raw; for
    	// example "a b" becomes "a%20b" before parsing.
    	uri = uri.replace(" ", "%20").replace("|", "%7c").replace("^", "%5E");
    	URI u = new URI(uri);
    	return StringUtils.parseUri(u.getQuery());
    }
    
    public MQTransactionFactory getMQTransactionFactory()throws Exception{
    	return this.factory;
    }
    
    protected void internalSend(Xid xid, WireMessage msg, MQTransaction t) throws Exception{
		// With a transaction the message is only staged on it; without one it is put at once.
		if(t != null){
			t.putMessage(msg);
		}else{
			MessageUtils.putMessage(factory, msg);			
		}
	}
    
	/**
	 * @return the maxMsgSize
	 */
	public int getMaxMessageSize() {
		return maxMsgSize;
	}
	
	/**
     * 检查发送消息的大小是否超过了目的地允许发送消息大小
     * @param msg
     */
    protected void checkMessageSize(WireMessage msg) throws Exception{
    	// A limit of zero or below disables the check; with a limit of 1024, a 2000-byte message
    	// throws EnqueueCtrlException.
    	if(maxMsgSize > 0 && msg.getMessageSize() > maxMsgSize){
    		throw new EnqueueCtrlException(String.format("The message size(%d) is bigger than max message size(%d)",
    				msg.getMessageSize(),maxMsgSize));
    	}
    }
}
