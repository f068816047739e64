/*
 * Management object for MQ bridges. The no-argument constructor registers it under the fixed name
 * MQBridgeManager, and subclasses may pass their own name through the protected constructor.
 */
package com.fensalor.mq.bridge;

import com.fensalor.mq.manager.MQManagedObject;

import javax.management.ObjectName;

/**
 * MQ 桥管理组件，用来实现不同MQ系统之间的桥接, 这些MQ系统可以是apusic,也可以不是apusic 服务器
 * createWmqBridge 方法可以创建一个MQ桥, 去桥接一个不同MQ系统
 *
 */
public class MQBridgeManager extends MQManagedObject implements
		MQBridgeManagerMBean {
	private static final long serialVersionUID = 667345581396010887L;

	public MQBridgeManager() {
		super("MQBridgeManager");
	}

	protected MQBridgeManager(String name) {
		super(name);
	}

	@Override
	public ObjectName createWmqBridge(String name) throws Exception {
		return null;
	}

}
