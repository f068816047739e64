/*
 * Returned by MessageQueue.listenMessage; it cancels the listening and takes a cancellation event
 * handler.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.message.ListenerCancelledEventHandler;

public abstract interface ListenerHandle
{
  public abstract boolean cancel();
  
  public abstract void setEventHandler(ListenerCancelledEventHandler handler);
}
