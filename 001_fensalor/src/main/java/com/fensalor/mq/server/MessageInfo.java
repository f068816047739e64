/*
 * Destination statistics interface, extended with a count of dead-letter messages.
 */
package com.fensalor.mq.server;

import com.fensalor.mq.destination.JMSDestinationStats;

import javax.management.j2ee.statistics.CountStatistic;

public interface MessageInfo extends JMSDestinationStats{
	public CountStatistic getDeadMessageCount();
}
