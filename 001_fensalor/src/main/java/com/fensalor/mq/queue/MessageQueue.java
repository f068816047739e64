/*
 * Extends the destination contract into a transactional queue. Messages are put and taken under a
 * TransactionId, either without waiting or through a listener with a delay and timeout, and each
 * transaction is finished by prepare, commit or rollback. It also exposes tuning such as depth,
 * volume, message size, time to live, expiry check interval and dynamic priority, plus start and
 * stop.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.filter.MessageFilter;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.policy.EQPolicy;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.server.MessageStats;
import com.fensalor.mq.transaction.TransactionId;

import java.util.List;

import javax.transaction.xa.Xid;

public abstract interface MessageQueue
    extends AMQDestination
{
  /**
   * Three vote codes; prepare returns an int that callers can compare with them.
   */
  public static final int VOTE_COMMIT = 0;
  public static final int VOTE_ROLLBACK = 1;
  public static final int VOTE_READONLY = 2;
  
  public abstract String getQueueName();
  
  public abstract MessageFilter getMessageFilter();
  
  public abstract TransactionId createTransaction()
      throws MessageQueueException;
  
  /**
   * Variant tied to an XA transaction branch Xid.
   */
  public abstract TransactionId createTransaction(Xid xid)
      throws MessageQueueException;
  
  public abstract void putMessage(TransactionId txId, WireMessage message)
      throws MessageQueueException;
  
  public abstract WireMessage getMessageNoWait(TransactionId txId)
      throws MessageQueueException;
  
  public abstract WireMessage getMessageNoWait(TransactionId txId, MessageSelector selector)
      throws MessageQueueException;
  
  public abstract WireMessage getMessageNoWait(TransactionId txId, MessageSelector selector, int consumerId)
      throws MessageQueueException;
  
  /**
   * The overloads add, in turn, a selector, a consumer id and a list of recovered message handles;
   * MessageQueueListener supplies the last two for listeners.
   */
  public abstract WireMessage getMessageNoWait(TransactionId txId, MessageSelector selector, int consumerId, List<MessageHandle> recoveredMsgs)
      throws MessageQueueException;
  
  public abstract void notifyCloseConsumer(int consumerId);
  
  /**
   * Takes a delay and a timeout alongside the listener and returns a ListenerHandle for cancelling
   * it.
   */
  public abstract ListenerHandle listenMessage(MessageQueueListener listener, TransactionId txId, long delay, long timeout)
      throws MessageQueueException;
  
  public abstract ListenerHandle listenMessage(MessageQueueListener listener, TransactionId txId, MessageSelector selector, long delay, long timeout)
      throws MessageQueueException;
  
  public abstract int prepare(TransactionId txId)
      throws MessageQueueException;
  
  public abstract void commit(TransactionId txId)
      throws MessageQueueException;
  
  /**
   * In XA terms, a true onePhase means committing without a prior prepare.
   */
  public abstract void commit(TransactionId txId, boolean onePhase)
      throws MessageQueueException;
  
  public abstract void rollback(TransactionId txId)
      throws MessageQueueException;
  
  public abstract void recover(TransactionId txId)
      throws MessageQueueException;
  
  public abstract MessageStats getMessageStats();
  
  public abstract void setExpiryCheckInterval(int interval);
  
  public abstract void setCacheSize(int size);
  
  public abstract void setMessageFilter(MessageFilter filter);
  
  public abstract void stop()
      throws Exception;
  
  public abstract void start()
      throws Exception;
  
  /**
   * Redeclares the AMQDestination method with the same signature; the same holds for getDepth,
   * waitReadable and waitWriteable below.
   */
  public abstract long getMessageCount()
      throws MessageQueueException;
  
  /**
   * Reported separately from the volume that setVolume sets.
   */
  public abstract long getUsedVolume();
  
  public abstract void setEQPolicy(EQPolicy policy);
  
  public abstract EQPolicy getEQPolicy();
  
  public abstract int getDepth();
  
  public abstract void setDepth(int depth);
  
  public abstract long getVolume();
  
  public abstract void setVolume(long volume);
  
  public abstract int getMaxMessageSize();
  
  public abstract void setMaxMessageSize(int size);
  
  public abstract void setTimeToLive(long timeToLive);
  
  public abstract long getTimeToLive();
  
  public abstract void setDynamicPriority(boolean dynamicPriority);
  
  public abstract Boolean getDynamicPriority();
  
  public abstract void setDynamicPriorityWeight(int weight);
  
  public abstract int getDynamicPriorityWeight();
  
  public abstract boolean isRunning();
  
  public abstract WireMessage browse(MessageHandle handle)
      throws Exception;
  
  public abstract boolean waitReadable(long timeout)
      throws Exception;
  
  public abstract boolean waitWriteable(long timeout)
      throws Exception;
  
  /**
   * Takes a discarded message and may fail with MessageQueueException.
   */
  public abstract void hanldleDiscardedMessage(WireMessage message)
      throws MessageQueueException;
}
