/*
 * Receives messages over a remote channel, stores them into a target and answers each one with an
 * ack that carries the target's current free count and size. Messages that are not two-phase are
 * committed at once. Two-phase ones wait in an arrival-ordered list until a commit command names a
 * sequence bound, and are then committed in order. Target notifications either close the receiver
 * or push fresh availability to the peer. The inherited sync lock guards the pending list and the
 * last-sent figures, and closing commits whatever is still pending while the target stays open.
 */
package com.fensalor.mq.remote.transfer;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Command;
import com.fensalor.mq.remote.CommandBuilder;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.IChannelProcessor;
import com.fensalor.mq.remote.RemoteChannel;
import com.fensalor.mq.remote.util.IStateNotifier;
import com.fensalor.mq.remote.util.SyncObject;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MQMessageReceiver extends SyncObject implements IChannelProcessor, MQMessageReceiverMBean {

  public final static boolean DEBUG = false;

  private final static Logger logger = Env.env.getLogger(MQMessageReceiver.class);

  public final static String PROTO_NAME = MQMessageReceiver.class.getName();

  @Override
  public String getProtocolName() {
    return PROTO_NAME;
  }

  protected final AtomicBoolean closed = new AtomicBoolean(false);

  @Override
  public boolean isClosed() {
    return closed.get();
  }

  @Override
  public void close() {
    // The compare-and-set lets the body run once, although both channel close and the target
    // listener can call close.
    if (!closed.compareAndSet(false, true))
      return;
    target.removeStateNotifier(listener);
    if (channel != null) {
      channel.close();
    }
    // Long.MAX_VALUE as the bound makes every pending record qualify for commit.
    if (!target.isClosed())
      commitMessages(Long.MAX_VALUE);
  }

  /**
   * Commits pending records from the head while their sequence is at or below endSequence, so
   * sequences must ascend in arrival order; with pending 5, 6, 9 and bound 7, it commits 5 and 6
   * and keeps 9.
   */
  protected void commitMessages(long endSequence) {
    sync.lock();
    try {
      while (!target.isClosed() && unCommitList.size() > 0) {
        try {
          MQMessageRecord mr = unCommitList.getFirst();
          if (mr.sequence > endSequence)
            break;
          // The record is removed before committing, so a failed commit is logged and skipped
          // rather than retried forever.
          unCommitList.removeFirst();
          target.commitMessage(mr.msgKey);
        } catch (Exception e) {
          logger.warn(e, e);
        }
      }
    } finally {
      sync.unlock();
    }

  }

  protected final IMQMessageTarget target;

  protected final IStateNotifier listener = new IStateNotifier() {
    @Override
    public void notifyStateChanged(int event) {
      // 4: closed
      if ((event & 4) != 0)
        MQMessageReceiver.this.close();
      // 2: writable
      if ((event & 2) != 0)
        MQMessageReceiver.this.sendAvailables();
    }
  };

  public MQMessageReceiver(IMQMessageTarget target) {
    this.target = target;
    this.target.addStateNotifier(listener);
  }

  /**
   * Null until initialize runs, which is why sendAvailables checks it first.
   */
  RemoteChannel channel;

  @Override
  public void onChannelClosed(RemoteChannel channel) {
    close();
  }

  @Override
  public void initialize(RemoteChannel channel) {
    this.channel = channel;
  }

  @Override
  public void onChannelConnected(RemoteChannel channel) {
    sendAvailables();
  }

  @Override
  public void onChannelError(RemoteChannel channel, Throwable e) {
    logger.ioErr(e);
  }

  /**
   * Starting at -1 makes the first report go out unless the target itself reports -1 for both.
   */
  private long lastAvailableSize = -1;
  private int lastAvailableCount = -1; // last sended count

  /**
   * Sends target availability only when the channel is connected and the figures differ from those
   * last sent; errors are logged rather than thrown, because state callbacks call this method.
   */
  @Override
  public void sendAvailables() {
    try {
      if (channel == null || channel.isClosed() || !channel.isConnected())
        return;
      sync.lock();
      try {
        long availableSize = target.getAvailableSize();
        int availableCount = target.getAvailableCount();
        if (availableSize == lastAvailableSize && availableCount == lastAvailableCount)
          return;
        lastAvailableCount = availableCount;
        lastAvailableSize = availableSize;
        CommandBuilder command = channel.createCommand(MQCommand.MQ_TARGET_AVAILABLE);
        command.writeInt(availableCount);
        command.writeLong(availableSize);
        channel.sendCommand(command);
      } finally {
        sync.unlock();
      }
    } catch (Exception e) {
      logger.ioErr(e);
    }
  }

  /**
   * Two-phase records stored successfully but not yet committed, oldest first.
   */
  private LinkedList<MQMessageRecord> unCommitList = new LinkedList<MQMessageRecord>();
  int sendCount = 0;

  protected void onSendMessage(Command command) throws IOException {
    // Wire order is the sequence, then the message body as decoded by the target.
    long sequence = command.readLong();
    MQMessage msg = target.readMessage(command);
    MQMessageRecord mr = new MQMessageRecord(sequence, msg);
    int ret = MQCommand.ACK_OK;
    Exception e = null;
    try {
      ret = target.putMessage(msg);
      if (!msg.twoPhaseTransfer()) {
        target.commitMessage(msg.getKey());
      }
    } catch (Exception e2) {
      // A failing put or commit turns the ack into ACK_ERROR, and the exception text goes back to
      // the sender.
      ret = MQCommand.ACK_ERROR;
      e = e2;
    }
    // Only two-phase messages whose put returned ACK_OK wait for commit; ACK_EXISTS and error
    // results are not queued.
    if (ret == MQCommand.ACK_OK && msg.twoPhaseTransfer()) {
      sync.lock();
      try {
        unCommitList.addLast(mr);
      } finally {
        sync.unlock();
      }
    }
    // The ack carries the sequence, the result byte, the error text or null, then the available
    // count and size.
    CommandBuilder msgResult = channel.createCommand(MQCommand.MQ_ACK);
    msgResult.writeLong(mr.sequence);
    msgResult.writeByte(ret);
    msgResult.writeString(e == null ? null : String.valueOf(e));
    sync.lock();
    try {
      // Recording these figures as the last sent keeps a later sendAvailables from repeating the
      // same values.
      lastAvailableCount = target.getAvailableCount();
      lastAvailableSize = target.getAvailableSize();
    } finally {
      sync.unlock();
    }
    msgResult.writeInt(lastAvailableCount);
    msgResult.writeLong(lastAvailableSize);
    channel.sendCommand(msgResult);
  }

  int commitCount = 0;

  protected void onCommitMessage(Command command) throws IOException {
    long sequence = command.readLong();
    commitMessages(sequence);
  }

  @Override
  public void processCommand(RemoteChannel channel, Command command) throws IOException {
    switch (command.getCommand()) {
      case MQCommand.MQ_SEND:
        onSendMessage(command);
        break;
      case MQCommand.MQ_COMMIT:
        onCommitMessage(command);
        break;
      case MQCommand.MQ_TARGET_AVAILABLE:
        // A peer request only triggers a send if the figures changed since the last one.
        sendAvailables();
        break;
      default:
        throw new IOException("unknown command " + command.getCommand());
    }
  }

  @Override
  public boolean processRequest(RemoteChannel channel, Command command, CommandBuilder response)
      throws IOException {
    // Request/response calls are not handled; every exchange goes through processCommand.
    return false;
  }

  @Override
  public int getLastAvailableCount() {
    sync.lock();
    try {
      return lastAvailableCount;
    } finally {
      sync.unlock();
    }
  }

  @Override
  public long getLastAvailableSize() {
    sync.lock();
    try {
      return lastAvailableSize;
    } finally {
      sync.unlock();
    }
  }

  @Override
  public int getUnCommitCount() {
    sync.lock();
    try {
      return unCommitList.size();
    } finally {
      sync.unlock();
    }
  }

  @Override
  public int getTargetAvailableCount() {
    return target.getAvailableCount();
  }

  @Override
  public long getTargetAvailableSize() {
    return target.getAvailableSize();
  }

  @Override
  public int getTargetState() {
    return target.getState();
  }

  @Override
  public String getTargetName() {
    // Returns null if the target's toString throws.
    try {
      return target.toString();
    } catch (Exception e) {
    }
    return null;
  }

}
