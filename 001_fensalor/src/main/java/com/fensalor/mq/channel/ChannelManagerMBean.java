/*
 * Management interface for channels: create one by name from an attribute list, start, stop or
 * unregister it by name, and read channel and active connection counts.
 */
package com.fensalor.mq.channel;

import com.fensalor.mq.manager.MQManagerMBean;

import javax.management.AttributeList;

public interface ChannelManagerMBean extends MQManagerMBean{
    
    void createChannel(String channelName, AttributeList attrs)
            throws Exception;
    
    void unregisterChannel(String clannelName) throws Exception;
    
    void stopChannel(String channelName);
    
    void startChannel(String channelName) throws Exception;
    
    int  getChannelCount();
    
    int  getActiveConnectionCount();
}
