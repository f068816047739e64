/*
 * JMX notification of a lifecycle change, whose type is one of five state strings: starting,
 * running, stopping, stopped or failed. Source and sequence number pass straight to Notification.
 */
package com.fensalor.mq.container;

import javax.management.Notification;

public class MQMBeanControlNotification extends Notification {
	private static final long serialVersionUID = 2252416993879501118L;
	public static final String STARTING_NOTIFICATION = "fensalor.mq.state.starting";
	public static final String RUNNING_NOTIFICATION = "fensalor.mq.state.running";
	public static final String STOPPING_NOTIFICATION = "fensalor.mq.state.stopping";
	public static final String STOPPED_NOTIFICATION = "fensalor.mq.state.stopped";
	public static final String FAILED_NOTIFICATION = "fensalor.mq.state.failed";

	public MQMBeanControlNotification(String type, Object source, long sequenceNumber) {
		super(type, source, sequenceNumber);
	}
}
