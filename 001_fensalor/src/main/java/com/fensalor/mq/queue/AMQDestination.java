/*
 * Declares what a message destination offers: storing a wire message in exchange for a handle,
 * polling messages out, reporting depth and message count, blocking until it can be read or
 * written, and tracking registered consumers.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.server.MQConsumer;

public abstract interface AMQDestination
{
  public abstract String getDestinationName();
  
  public abstract int getDepth();
  
  public abstract long getMessageCount()
      throws MessageQueueException;
  
  public abstract MessageHandle store(WireMessage message)
      throws MessageQueueException;
  
  public abstract void enableHandle(MessageHandle handle);
  
  public abstract WireMessage poll()
      throws MessageQueueException;
  
  public abstract boolean accept(MessageHandle handle);
  
  /**
   * Both waits take a timeout and answer with a boolean, and they may throw any Exception, so
   * callers must handle checked failures broadly.
   */
  public abstract boolean waitReadable(long timeout)
      throws Exception;
  
  public abstract boolean waitWriteable(long timeout)
      throws Exception;
  
  public abstract void notifyAllWaitable();
  
  public abstract void initSelfActivation();
  
  public abstract void releaseSelfActivation();
  
  public abstract void addConsumer(MQConsumer consumer);
  
  public abstract void removeConsumer(MQConsumer consumer);
  
  public abstract int getConsumerCount();
}
