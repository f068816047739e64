package com.fensalor.mq.destination;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

/**
 * The JMSDestinationStats interface extends the Stats interface to provide
 * JMS-specific monitoring statistics for a JMS administered object, such as a
 * queue, topic or temporary destination.
 *
 */
public interface JMSDestinationStats extends Stats {
    /**
     * The message count is a range statistic, so it carries low and high water marks as well as
     * the current value.
     */
    public RangeStatistic getMessageCount();

    public CountStatistic getExpiredMessageCount();

    public CountStatistic getMessageReceivedCount();

    public CountStatistic getMessageDeliveredCount();

    public CountStatistic getMessageRedeliveryCount();

    public TimeStatistic getMessageWaitTime();

    /**
     * Pending messages are also reported as a range, unlike the plain counters below.
     */
    public RangeStatistic getPendingMessageCount();
}
