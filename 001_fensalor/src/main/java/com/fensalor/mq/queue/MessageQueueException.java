/*
 * Checked exception for queue operations that carries an error code as a String beside the message
 * and optional cause.
 */
package com.fensalor.mq.queue;

public class MessageQueueException
    extends Exception
{
  private static final long serialVersionUID = 1875562810712533620L;
  private final String errorCode;
  
  public MessageQueueException(String message)
  {
    // Constructors without an explicit code store -1 as the text "-1".
    this(message, -1);
  }
  
  public MessageQueueException(String message, int errorCode)
  {
    super(message);
    // Concatenation turns the int into text, so 404 becomes "404".
    this.errorCode = ("" + errorCode);
  }
  
  public MessageQueueException(String message, String errorCode)
  {
    super(message);
    this.errorCode = errorCode;
  }
  
  public MessageQueueException(Throwable cause)
  {
    // The message is taken from the cause, so the cause must not be null.
    this(cause.getMessage(), -1, cause);
  }
  
  public MessageQueueException(String message, Throwable cause)
  {
    this(message, -1, cause);
  }
  
  public MessageQueueException(int errorCode, Throwable cause)
  {
    this(cause.getMessage(), errorCode, cause);
  }
  
  public MessageQueueException(String message, int errorCode, Throwable cause)
  {
    super(message, cause);
    this.errorCode = ("" + errorCode);
  }
  
  public String getErrorCode()
  {
    return this.errorCode;
  }
}
