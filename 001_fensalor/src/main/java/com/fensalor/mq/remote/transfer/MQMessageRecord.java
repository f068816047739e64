/*
 * Snapshot of a message's key, size and two-phase flag, paired with the sender's sequence, kept
 * for committing later.
 */
package com.fensalor.mq.remote.transfer;

public class MQMessageRecord {

  public final boolean twoPhaseTransfer;
  public final long sequence;
  public final MQMessageKey msgKey;
  public final int messageSize;

  public MQMessageRecord(long sequence, MQMessage msg) {
    this.sequence = sequence;
    msgKey = msg.getKey();
    messageSize = msg.size();
    twoPhaseTransfer = msg.twoPhaseTransfer();
  }

}
