/*
 * Management operation that creates a Wmq bridge from a home URL and returns its ObjectName.
 */
package com.fensalor.mq.bridge;

import com.fensalor.mq.manager.MQManagedObjectMBean;

import javax.management.ObjectName;

public interface MQBridgeManagerMBean extends MQManagedObjectMBean {
	ObjectName createWmqBridge(String homeUrl)throws Exception;
}
