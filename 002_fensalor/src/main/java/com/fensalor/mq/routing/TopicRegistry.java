/*
 * Contract exposing a topic type and a JMX ObjectName, with start and stop calls that may throw.
 */
package com.fensalor.mq.routing;

import com.fensalor.mq.config.resource.TopicType;

import javax.management.ObjectName;

public interface TopicRegistry {
   public TopicType getTopicType();
   
   public ObjectName getObjectName();
   
   public void start() throws Exception;
   
   public void stop() throws Exception; 
    
}
