/*
 * Management view of a receiver: its state, the availability it last sent, the pending commit
 * count and live target figures.
 */
package com.fensalor.mq.remote.transfer;

public interface MQMessageReceiverMBean {

  public String getProtocolName();

  public boolean isClosed();

  public void close();

  public void sendAvailables();

  public int getLastAvailableCount();

  public long getLastAvailableSize();

  public int getUnCommitCount();

  public int getTargetAvailableCount();

  public long getTargetAvailableSize();

  public int getTargetState();

  public String getTargetName();

}
