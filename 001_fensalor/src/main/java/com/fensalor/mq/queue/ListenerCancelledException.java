/*
 * A MessageQueueException carrying only a message text, so its error code is "-1".
 */
package com.fensalor.mq.queue;

public class ListenerCancelledException
    extends MessageQueueException
{
  private static final long serialVersionUID = -5916693888887721756L;
  
  public ListenerCancelledException(String message)
  {
    super(message);
  }
}
