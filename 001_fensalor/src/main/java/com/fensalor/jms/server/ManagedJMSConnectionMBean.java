/*
 * Management view of one live JMS connection: its counters, identity and state, a remove
 * operation, and a snapshot offered both as a JMSConnectionSnapshot object and as a string.
 */
package com.fensalor.jms.server;

import com.fensalor.mq.manager.MQRemovableObjectMBean;

public interface ManagedJMSConnectionMBean extends MQRemovableObjectMBean {

	public int getSessionCount();
	
	public int getMessageCount();
	
	public int getMessageReceivedCount();
	
	public int getMessageSendedCount();
	
	public String getConnectionId();
	
	public String getClientId();
	
	public String getRunningState();
	
	public boolean getAuthenticated();
	
	public boolean getStarted();
	
	public void remove() throws Exception;
	
	public String getInetAddress();
    
    public JMSConnectionSnapshot getSnapshot();
    
    public String getSnapshotString(); 
}
