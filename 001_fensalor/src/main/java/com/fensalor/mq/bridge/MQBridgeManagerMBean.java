package com.fensalor.mq.bridge;

import javax.management.ObjectName;

public interface MQBridgeManagerMBean {
	/**
	 * Returns the ObjectName under which the new bridge is registered.
	 */
	ObjectName createWmqBridge(String homeUrl)throws Exception;
}
