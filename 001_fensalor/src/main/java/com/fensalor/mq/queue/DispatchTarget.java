/*
 * Declares the storage side of a dispatch target: the same store, enableHandle, poll, accept,
 * depth and count operations as AMQDestination, but named by getTargetName and without waiting or
 * consumers.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;

public abstract interface DispatchTarget
{
  public abstract String getTargetName();
  
  public abstract int getDepth();
  
  public abstract long getMessageCount()
      throws MessageQueueException;
  
  public abstract MessageHandle store(WireMessage message)
      throws MessageQueueException;
  
  public abstract void enableHandle(MessageHandle handle);
  
  public abstract WireMessage poll()
      throws MessageQueueException;
  
  public abstract boolean accept(MessageHandle handle);
}
