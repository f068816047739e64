/*
 * Listener passed to MessageQueue.listenMessage; besides the WireMessageListener callbacks it
 * handles timeouts and exceptions and supplies a consumer id and recovered handles.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessageListener;

import java.util.List;

public abstract interface MessageQueueListener
    extends WireMessageListener
{
  public abstract void onTimeout();
  
  public abstract void onException(Exception e);
  
  public abstract int getConsumerId();
  
  public abstract List<MessageHandle> getRecoveredMsgs();
}
