package com.fensalor.mq.container;

import javax.management.ObjectName;

/**
 * State-manageable contract of the MQ's managed objects. State values: 0 Starting, 1 Running,
 * 2 Stopping, 3 Stopped, 4 Failed; each change is sent as a notification of one of the event types
 * below.
 */
public interface MQStateManageable {

	/** Notification types sent on state changes, in state order. */
	public static final String[] STATE_MANAGEABLE_EVENT_TYPES = {
		MQMBeanControlNotification.STARTING_NOTIFICATION,
		MQMBeanControlNotification.RUNNING_NOTIFICATION,
		MQMBeanControlNotification.STOPPING_NOTIFICATION,
		MQMBeanControlNotification.STOPPED_NOTIFICATION,
		MQMBeanControlNotification.FAILED_NOTIFICATION
	};

	public ObjectName getObjectName();

	public boolean isStateManageable();

	public ObjectName getParent();

	public ObjectName[] getChildren();

	/**
	 * One of the values 0 to 4, which index STATE_MANAGEABLE_EVENT_TYPES, so a new state needs an
	 * entry there.
	 */
	public int getState();

	public String getStateString();

	public long getStartTime();

	public void start() throws Exception;

	public void stop();

	public String getLoggerName();
}
