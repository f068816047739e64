/*
 * Sends messages from an IMQMessageSource over a RemoteChannel under flow control. The sender
 * actor pulls one message at a time, but only while the source is readable, the channel is
 * writable, the remote credit (targetAvailableCount/Size) is positive and the local unacknowledged
 * limits are not reached. Each message goes out as command 1 with a rising sequence and is
 * recorded in unAckList until a command 2 acknowledgement covers it; command 4 replies reset the
 * credit. Source and channel notifiers call checkSendMessage or close. close runs once and hands
 * outstanding messages back to the source, and the shared counters are guarded by the sync lock.
 */
package com.fensalor.mq.remote.transfer;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Command;
import com.fensalor.mq.remote.CommandBuilder;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.IChannelProcessor;
import com.fensalor.mq.remote.RemoteChannel;
import com.fensalor.mq.remote.util.IMBean;
import com.fensalor.mq.remote.util.IStateNotifier;
import com.fensalor.mq.remote.util.MBeanUtil;
import com.fensalor.mq.remote.util.SyncObject;
import com.fensalor.mq.remote.util.TaskActor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ObjectInstance;

public class MQMessageSender extends SyncObject implements IChannelProcessor,
		MQMessageSenderMBean, IMBean {
	public static final boolean DEBUG = false;
	private static final Logger logger = Env.env
			.getLogger(MQMessageSender.class);
	public static final String PROTO_NAME = MQMessageSender.class.getName();
	
	/**
	 * Last sequence handed out; sendMessage pre-increments it, so the first message carries 1 and
	 * acknowledgements refer to these values.
	 */
	protected long sequence = 0;
	/**
	 * Sum of messageSize over unAckList, always changed together with the list under the sync
	 * lock.
	 */
	protected long unAckSize = 0;
	/**
	 * 最大不确定数的消息数
	 */
	protected int maxUnAckCount = 20;
	/**
	 * 最大不确定数的消息的大小
	 */
	protected long maxUnAckSize = 1000000;
	/**
	 * 按时间顺序记录发送的消息
	 */
	private LinkedList<MQMessageRecord> unAckList = new LinkedList<MQMessageRecord>();

	/**
	 * 远程节点上指定的消息流的接收能力，在接收到远程节点发送的TARGET_AVAILABLE 命令时被更新。
	 * 在每次消息被发送时自减。
	 */
	protected long targetAvailableSize = 0;
	/**
	 * Count counterpart of targetAvailableSize; targetWritable needs both to be above zero, and
	 * both start at 0, so nothing is sent before the first credit report.
	 */
	protected int targetAvailableCount = 0;

	/**
	 * Lets close run its cleanup once even when the channel notifier, the source notifier and a
	 * failing send all trigger it.
	 */
	protected AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * The channel stays null until initialize, so needSendMessage is false and nothing is sent
	 * before then.
	 */
	public MQMessageSender(IMQMessageSource source) throws IOException {
		super(null);
		this.source = source;
		source.addStateNotifier(this.sourceListener);
		objectInstance = MBeanUtil.registerMBean(this);
	}

	@Override
	public int getMaxUnAckCount() {
		return this.maxUnAckCount;
	}

	@Override
	public long getMaxUnAckSize() {
		return this.maxUnAckSize;
	}

	@Override
	public void setMaxUnAck(int maxUnAckCount, long maxUnAckSize) {
		sync.lock();
		try {
			this.maxUnAckCount = maxUnAckCount;
			this.maxUnAckSize = maxUnAckSize;
		} finally {
			sync.unlock();
		}
		// Called outside the lock so that raising the limits can wake a paused sender at once.
		checkSendMessage();
	}

	@Override
	public boolean isClosed() {
		return this.closed.get();
	}

	@Override
	public void close() {
		// Order matters: detach from the source, close the channel and stop the actor before
		// draining unAckList, so no new record can appear after the recovery.
		if (!this.closed.compareAndSet(false, true))
			return;

		
		source.removeStateNotifier(sourceListener);
		if (channel != null) {
			channel.close();
		}

		sender.close();
		recoverUnAckMessages();
		MBeanUtil.unregisterMBean(objectInstance);
	}

	/**
	 * unAckList is in send order with rising sequences, so removing from the head stops at the
	 * first larger sequence; e.g. sequences 5,6,7 with upToSequence 6 return [5,6] and keep 7.
	 * Returns null, not an empty list, when nothing qualifies.
	 */
	protected List<MQMessageRecord> getUnAckMessages(long upToSequence) {
		List<MQMessageRecord> result = null;
		sync.lock();
		try {
			while (unAckList.size() > 0
					&& unAckList.getFirst().sequence <= upToSequence) {
				if (result == null)
					result = new ArrayList<MQMessageRecord>();
				MQMessageRecord ns = unAckList.removeFirst();
				unAckSize -= ns.messageSize;
				result.add(ns);
			}
		} finally {
			sync.unlock();
		}
		return result;
	}

	/**
	 * Long.MAX_VALUE drains every record, and each key is handed back through recoverMessage;
	 * nothing is done if the source is already closed.
	 */
	protected void recoverUnAckMessages() {
		if(source.isClosed()) return;
		List<MQMessageRecord> list = getUnAckMessages(Long.MAX_VALUE);
		if (list == null || list.size() == 0)
			return;
		try {
			for (int i = 0; i < list.size(); i++) {
				MQMessageRecord r = list.get(i);
				source.recoverMessage(r.msgKey);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getProtocolName() {
		return PROTO_NAME;
	}

	@Override
	public void onChannelClosed(RemoteChannel channel) {
		close();
	}

	/**
	 * 通道对象
	 */
	private volatile RemoteChannel channel;

	@Override
	public void initialize(RemoteChannel channel) {
		// This must run before any send path, since needSendMessage and queryTargetAvailable read
		// the channel.
		this.channel = channel;
		channel.addStateNotifier(new IStateNotifier() {
			@Override
			public void notifyStateChanged(int type) {
				// 4: 通道已关闭
				if ((type & 4) != 0) {
					close();
				}
				// 2: 通道可写
				if ((type & 2) != 0) {
					checkSendMessage();
				}
			}
		});
	}

	@Override
	public void onChannelConnected(RemoteChannel channel) {
		// Credit starts at zero, so sending stays blocked until the reply to this query arrives.
		queryTargetAvailable();
	}

	@Override
	public boolean queryTargetAvailable() {
		try {
			CommandBuilder builder = channel
					.createCommand(4);
			channel.sendCommand(builder);
			return true;
		} catch (Exception e) {
			close();
			logger.ioErr(e);
			return false;
		}
	}

	@Override
	public void onChannelError(RemoteChannel channel, Throwable t) {
		logger.ioErr(t);
	}

	/**
	 * Each executeTasks call sends at most one message and returns true to be run again, or false
	 * when there is no capacity or no message. Messages without two-phase transfer are acked on
	 * the source as soon as the write succeeds, while two-phase ones wait for processAckCommand.
	 * On failure the message is recovered with the error text and the exception is rethrown, so
	 * the outer catch closes the sender.
	 */
	protected TaskActor sender = new TaskActor() {
		@Override
		protected void cleanup() {

		}

		int sendCount = 0;

		@Override
		protected boolean executeTasks() {
			try {
				if (!needSendMessage())
					return false;
				MQMessage msg = source.getMessage();
				if (msg == null)
					return false;
				try {
					sendMessage(msg);

					if (!msg.twoPhaseTransfer()) {
						source.ackMessage(msg.getKey());
					}

				} catch (Throwable e) {
					source.recoverMessage(msg.getKey(), e.getMessage());
					throw e;
				}
				return true;
			} catch (Throwable e) {
				MQMessageSender.this.close();
				logger.ioErr(e);
				return false;
			}
		}
	};

	protected boolean checkSendMessage() {
		if (needSendMessage()) {
			// Only wakes the actor; the send happens on its thread, which checks needSendMessage
			// again.
			sender.notifyExcute();
			return true;
		}
		return false;
	}

	protected boolean targetWritable() {
		sync.lock();
		try {
			// All four limits are read under one lock; e.g. with maxUnAckCount 20 and 20 records
			// outstanding, sending pauses even if remote credit remains.
			return 0 < targetAvailableCount
					&& 0 < targetAvailableSize
					&& unAckList.size() < maxUnAckCount
					&& unAckSize <  maxUnAckSize;
		} finally {
			sync.unlock();
		}
	}

	protected boolean needSendMessage() {
		return source.isReadable() && channel != null && channel.isWritable()
				&& targetWritable();
	}

	/**
	 * 消息确认失败时抛出异常
	 */
	protected void processAckError(MQMessageRecord msg, String err)
			throws IOException {
		throw new IOException("Message ack failed.[" + err + "]");
	}

	int ack_count = 0;

	/**
	 * Reads a long sequence, a byte status and an error string, followed by the count and size
	 * that processTargetAvailableCommand reads. The ack is cumulative: earlier records are
	 * dropped, and the two-phase ones among them are acked. E.g. outstanding 3,4,5 with an ack for
	 * 4 and status 1 acks 3 if two-phase, acks and commits 4 if two-phase, and leaves 5. Status 2
	 * throws before the commit and the credit update.
	 */
	protected void processAckCommand(Command cmd) throws IOException {
		long committedId = cmd.readLong();
		byte status = cmd.readByte();
		String err = cmd.readString();
		List<MQMessageRecord> unAckList = getUnAckMessages(committedId);
		if (unAckList != null) {
			for (int i = 0; i < unAckList.size(); i++) {
				MQMessageRecord msg = unAckList.get(i);
				if (msg.sequence != committedId) {
					if (msg.twoPhaseTransfer) {
						source.ackMessage(msg.msgKey);
					}
					continue;
				}

				/**
				 * 收到确认（状态1或3）时，在消息源上确认两阶段传输的消息。
				 */
				if (msg.twoPhaseTransfer) {
					if (status == 1
							|| status == 3) {
						source.ackMessage(msg.msgKey);
					}
				}

				// 2: 确认失败
				if (status == 2) {
					processAckError(msg, err);
				}

				if (msg.twoPhaseTransfer) {
					if (status == 1) {
						sendCommit(msg);
					}
				}
			}
		}
		processTargetAvailableCommand(cmd);
	}

	protected void processTargetAvailableCommand(Command cmd) throws IOException {
		// Remote credit is reduced by everything still unacknowledged; e.g. a report of 10 and
		// 5000 with 3 records of 1200 bytes outstanding gives count 7 and size 3800.
		int targetCount = cmd.readInt();
		long targetSize = cmd.readLong();
		sync.lock();
		try {
			// 扣除已发送但尚未确认的消息大小
			for (int i = 0; i < unAckList.size(); i++) {
				MQMessageRecord msg = unAckList.get(i);
				targetSize -= msg.messageSize;
			}
			this.targetAvailableCount = targetCount - unAckList.size();
			this.targetAvailableSize = targetSize;
		} finally {
			sync.unlock();
		}
		checkSendMessage();
	}

	@Override
	public void processCommand(RemoteChannel channel, Command cmd)
			throws IOException {
		// Code 2 carries an acknowledgement plus credit, code 4 carries credit only, and any other
		// code raises IOException.
		switch (cmd.getCommand()) {
		case 2:
			processAckCommand(cmd);
			break;
		case 4:
			processTargetAvailableCommand(cmd);
			break;
		default:
			throw new IOException("Unknown command " + cmd.getCommand());
		}
	}

	/**
	 * The command 1 body is a long sequence followed by the message as serialized by the source.
	 * The record and its credit charge go in before the command leaves, so an acknowledgement for
	 * this sequence can find it.
	 */
	protected void sendMessage(MQMessage msg) throws IOException {
		CommandBuilder cmd = channel.createCommand(1);

		MQMessageRecord r = new MQMessageRecord(++sequence, msg);

		cmd.writeLong(r.sequence);

		source.writeMessage(cmd, msg);

		sync.lock();
		try {
			unAckList.addLast(r);
			unAckSize += r.messageSize;
			this.targetAvailableCount--;
			this.targetAvailableSize -= r.messageSize;
		} finally {
			sync.unlock();
		}

		// If sendCommand throws, the record is taken back out of unAckList and unAckSize is
		// restored, and the exception still reaches executeTasks.
		boolean sent = false;
		try {
			this.channel.sendCommand(cmd);
			sent = true;
		} finally {
			if (!sent) {
				sync.lock();
				try {
					if (unAckList.remove(r))
						unAckSize -= r.messageSize;
				} finally {
					sync.unlock();
				}
			}
		}
	}

	int commit_count = 0;

	/**
	 * Command 3 carries only the sequence of the two-phase message being committed.
	 */
	protected void sendCommit(MQMessageRecord msg) throws IOException {

		CommandBuilder cmd = channel.createCommand(3);

		cmd.writeLong(msg.sequence);

		channel.sendCommand(cmd);
	}

	@Override
	public boolean processRequest(RemoteChannel channel, Command req,
			CommandBuilder resp) throws IOException {
		return false;
	}

	/**
	 * These counters are read under the lock because the sender actor and the channel's command
	 * handling change them.
	 */
	public long getUnAckSize() {
		sync.lock();
		try {
			return unAckSize;
		} finally {
			sync.unlock();
		}
	}

	public int getUnAckCount() {
		sync.lock();
		try {
			return unAckList.size();
		} finally {
			sync.unlock();
		}
	}

	public long getTargetAvailableSize() {
		sync.lock();
		try {
			return this.targetAvailableSize;
		} finally {
			sync.unlock();
		}
	}

	public int getTargetAvailableCount() {
		sync.lock();
		try {
			return this.targetAvailableCount;
		} finally {
			sync.unlock();
		}
	}

	private final IMQMessageSource source;

	/**
	 * Registered in the constructor and removed in close.
	 */
	protected IStateNotifier sourceListener = new IStateNotifier() {
		@Override
		public void notifyStateChanged(int type) {
			// 4: 消息源已关闭
			if ((type & 4) != 0) {
				close();
			}
			// 1: 消息源可读
			if ((type & 1) != 0) {
				checkSendMessage();
			}
		}
	};

	protected ObjectInstance objectInstance = null;

	public ObjectInstance getMBeanInstance() {
		return objectInstance;
	}

	@Override
	public String getMBeanName() {
		return MBeanUtil.getDefaultName(this);
	}

	@Override
	public String getSourceName() {
		// Exceptions from the source's toString are logged and turned into a null name.
		try {
			return source.toString();
		} catch (Exception e) {
			logger.error(e);
		}
		return null;
	}

	@Override
	public int getSourceState() {
		return source.getState();
	}

}
