/*
 * Command codes for channel traffic between message sender and receiver, plus the result codes
 * carried in each ack.
 */
package com.fensalor.mq.remote.transfer;

public class MQCommand {

  public final static int MQ_SEND = 1;

  public final static int MQ_ACK = 2;

  public final static int MQ_COMMIT = 3;

  public final static int MQ_TARGET_AVAILABLE = 4;

  public final static int ACK_OK = 1;
  public final static int ACK_ERROR = 2;
  public final static int ACK_EXISTS = 3;

}
