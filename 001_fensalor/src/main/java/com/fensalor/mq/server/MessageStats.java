/*
 * Counters for one message destination, built as JSR-77 statistics whose display descriptions come
 * from the StringManager passed to the constructor. Each counter is a final statistic object, and
 * every read or change of it is wrapped in synchronized on the object returned by getLock. The
 * statistics array lists all eight counters in a fixed order. getStatistics, getStatisticNames and
 * getStatistic read that array, while the add, remove and update methods change the counters one
 * at a time or in groups.
 */
package com.fensalor.mq.server;

import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;
import com.fensalor.management.statistics.TimeStatisticImpl;
import com.fensalor.util.StringManager;

import java.io.Serializable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

public class MessageStats implements MessageInfo, Serializable {
	private static final long serialVersionUID = 9020547837866205351L;
	/** 当前消息数目 */
	private final RangeStatisticImpl messageCount;
	/** 过期消息数目 */
	private final CountStatisticImpl expiredMessageCount;
	/** 死信消息数目 */
	private final CountStatisticImpl deadMessageCount;
	private final CountStatisticImpl messageReceivedCount;
	private final CountStatisticImpl messageDeliveredCount;
	private final CountStatisticImpl messageRedeliveryCount;
	/** 消息等待时间(从被消费者接收到被确认)  */
	private final TimeStatisticImpl messageWaitTime;
	private final RangeStatisticImpl pendingMessageCount;
	/**
	 * The single monitor for this object; getLock returns it, so a caller can hold it across
	 * several calls.
	 */
	private final Integer lock = 0;
	
	/**
	 * Transient, so it is null after deserialization; only the constructor reads it.
	 */
	private transient StringManager sm = null;
	
	/**
	 * Fixed order that getStatisticNames and getStatistics report in, with deadMessageCount last
	 * even though its field is declared third.
	 */
	private final Statistic[] statistics;

	public MessageStats(StringManager sm) {
		super();
		this.sm = sm;
		messageCount = new RangeStatisticImpl("MessageCount", "", sm
				.get("message.stats.messageCount"));
		expiredMessageCount = new CountStatisticImpl("ExpiredMessageCount",
				"", sm.get("message.stats.expiredMessageCount"));
		deadMessageCount = new CountStatisticImpl("DeadMessageCount",
				"", sm.get("message.stats.deadMessageCount"));
		messageReceivedCount = new CountStatisticImpl("MessageReceivedCount",
				"", sm.get("message.stats.messageReceivedCount"));
		messageDeliveredCount = new CountStatisticImpl("MessageDeliveredCount",
				"", sm.get("message.stats.messageDeliveredCount"));
		messageRedeliveryCount = new CountStatisticImpl(
				"MessageRedeliveryCount", "", sm
						.get("message.stats.messageRedeliveryCount"));
		messageWaitTime = new TimeStatisticImpl("MessageWaitTime",
				"MILLISECOND", sm.get("message.stats.messageWaitTime"));
		pendingMessageCount = new RangeStatisticImpl("PendingMessageCount", "",
				sm.get("message.stats.pendingMessageCount"));
		statistics = new Statistic[] { messageCount, expiredMessageCount,
				messageReceivedCount, messageDeliveredCount,
				messageRedeliveryCount, messageWaitTime, pendingMessageCount, deadMessageCount };
	}

	/**
	 * Takes no lock, because the array is final and its entries are never replaced.
	 */
	public String[] getStatisticNames() {
		String[] names = new String[statistics.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = statistics[i].getName();
		}
		return names;
	}

	/**
	 * The clone is shallow: a caller cannot swap entries, but it gets the same live statistic
	 * objects.
	 */
	public Statistic[] getStatistics() {
		synchronized (getLock()) {
			return statistics.clone();
		}
	}

	/**
	 * Linear search by exact name; an unknown name gives null, and a null name throws
	 * NullPointerException.
	 */
	public Statistic getStatistic(String name) {
		for (int i = 0; i < statistics.length; i++) {
			if (name.equals(statistics[i].getName())) {
				return statistics[i];
			}
		}
		return null;
	}

	/**
	 * The lock guards only reading the reference; reads made later on the returned statistic
	 * happen outside it.
	 */
	public RangeStatistic getMessageCount() {
		synchronized (getLock()) {
			return messageCount;
		}
	}

	public void setMessageCount(long currentMessageCount) {
		synchronized (getLock()) {
			messageCount.set(currentMessageCount);
		}
	}

	public void addMessageCount() {
		synchronized (getLock()) {
			messageCount.add();
		}
	}

	public void addMessageCount(int count) {
		synchronized (getLock()) {
			messageCount.add(count);
		}
	}

	public void removeMessageCount() {
		synchronized (getLock()) {
			messageCount.remove();
		}
	}

	public void removeMessageCount(int count) {
		synchronized (getLock()) {
			messageCount.remove(count);
		}
	}

	public CountStatistic getExpiredMessageCount() {
		synchronized (getLock()) {
			return expiredMessageCount;
		}
	}

	public void addExpiredMessageCount() {
		synchronized (getLock()) {
			expiredMessageCount.add();
		}
	}

	public void addExpiredMessageCount(int count) {
		synchronized (getLock()) {
			expiredMessageCount.add(count);
		}
	}
	
	public CountStatistic getDeadMessageCount() {
		synchronized (getLock()) {
			return deadMessageCount;
		}
	}
	
	public void addDeadMessageCount() {
		synchronized (getLock()) {
			deadMessageCount.add();
		}
	}
	
	public void addDeadMessageCount(int count) {
		synchronized (getLock()) {
			deadMessageCount.add(count);
		}
	}
	
	public CountStatistic getMessageReceivedCount() {
		synchronized (getLock()) {
			return messageReceivedCount;
		}
	}

	public void addMessageReceivedCount() {
		synchronized (getLock()) {
			messageReceivedCount.add();
		}
	}

	public void addMessageReceivedCount(int count) {
		synchronized (getLock()) {
			messageReceivedCount.add(count);
		}
	}

	public CountStatistic getMessageDeliveredCount() {
		synchronized (getLock()) {
			return messageDeliveredCount;
		}
	}

	public void addMessageDeliveredCount() {
		synchronized (getLock()) {
			messageDeliveredCount.add();
		}
	}

	public void addMessageDeliveredCount(int count) {
		synchronized (getLock()) {
			messageDeliveredCount.add(count);
		}
	}
	
	public CountStatistic getMessageRedeliveryCount() {
		synchronized (getLock()) {
			return messageRedeliveryCount;
		}
	}

	public void addMessageRedeliveryCount() {
		synchronized (getLock()) {
			messageRedeliveryCount.add();
		}
	}

	public void addMessageRedeliveryCount(int count) {
		synchronized (getLock()) {
			messageRedeliveryCount.add(count);
		}
	}

	public TimeStatistic getMessageWaitTime() {
		synchronized (getLock()) {
			return messageWaitTime;
		}
	}

	public void addMessageWaitTime(long time) {
		synchronized (getLock()) {
			messageWaitTime.addTime(time);
		}
	}

	public RangeStatistic getPendingMessageCount() {
		synchronized (getLock()) {
			return pendingMessageCount;
		}
	}

	public void addPendingMessageCount() {
		synchronized (getLock()) {
			pendingMessageCount.add();
		}
	}

	public void addPendingMessageCount(int count) {
		synchronized (getLock()) {
			pendingMessageCount.add(count);
		}
	}

	public void removePendingMessageCount() {
		synchronized (getLock()) {
			pendingMessageCount.remove();
		}
	}

	public void removePendingMessageCount(int count) {
		synchronized (getLock()) {
			pendingMessageCount.remove(count);
		}
	}

	/**
	 * Both values are read under one lock, so they agree with each other; for example, 10 messages
	 * with 3 pending gives 7.
	 */
	public long getReadableMessageCount() {
		synchronized (getLock()) {
			return getMessageCount().getCurrent()
					- getPendingMessageCount().getCurrent();
		}
	}

	/**
	 * Example: 5 received and 2 delivered adds 5 and 2 to those counters, adds 3 to messageCount
	 * and removes 7 from pendingMessageCount.
	 */
	public void update(int numReceived, int numDelivered) {
		synchronized (getLock()) {
			messageReceivedCount.add(numReceived);
			messageDeliveredCount.add(numDelivered);
			messageCount.add(numReceived - numDelivered);
			pendingMessageCount.remove(numReceived + numDelivered);
		}
	}

	/**
	 * Resets all eight statistics while holding the lock, so no update can land between two of the
	 * resets.
	 */
	public void reset() {
		synchronized (getLock()) {
			messageReceivedCount.reset();
			messageDeliveredCount.reset();
			pendingMessageCount.reset();
			messageCount.reset();
			messageRedeliveryCount.reset();
			expiredMessageCount.reset();
			deadMessageCount.reset();
			messageWaitTime.reset();
		}
	}

	public Integer getLock() {
		return lock;
	}
}
