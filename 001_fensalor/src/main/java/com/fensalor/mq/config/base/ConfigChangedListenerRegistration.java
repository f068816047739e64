package com.fensalor.mq.config.base;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

/**
 * 可以在实体类中，用来增加一个监听该实体是否已经被改变的接口。
 * 
 * 配置信息都可以继承该信息，表明自身配置信息是否已经被改变。
 */
public interface ConfigChangedListenerRegistration {
	/**
	 * 增加一个监听器。
	 * 
	 * @param mbeanName 监听器
	 */
	void addConfigChangedListener(
			ObjectName mbeanName) throws InstanceNotFoundException;
	/**
	 * 删除一个监听器。
	 * 
	 * @param mbeanName 监听器
	 */
	void removeConfigChangedListener(
			ObjectName mbeanName) throws InstanceNotFoundException;
	/**
	 * 是否已经被修改。
	 * @return如果已经被修改为true，否则为false
	 */
	boolean isChanged();
	/**
	 * 当自身已经被修改时，将会回调该接口。
	 */
	void onChanged();
	/**
	 * 触发监听器开始工作。
	 * @param changed是否回调onChanged()
	 */
	void triggerChanged(boolean changed);
}
