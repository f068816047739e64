package com.fensalor.mq.remote.transfer;

/**
 * MQMessageRecord copies the key, size and two-phase flag from a message.
 */
public abstract class MQMessage {

  /**
   * if two phase transfer, the message is committed in a separate step after transfer.
   */
  public abstract boolean twoPhaseTransfer();

  public abstract int size();

  public abstract MQMessageKey getKey();

}
