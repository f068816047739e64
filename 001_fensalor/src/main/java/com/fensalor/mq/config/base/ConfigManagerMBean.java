/*
 * Management view of ConfigManager: its fixed registration name, the default 5-second period, the
 * period's getter and setter, and the count of registered listeners.
 */
package com.fensalor.mq.config.base;

import com.fensalor.mq.manager.MQManagerMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import javax.management.ObjectName;

public interface ConfigManagerMBean extends MQManagerMBean{
	//周期性执行保存配置的时间间隔
	static final int SAVE_CONFIG_PERIOD = 5;
	static final String SERVICE_NAME = "ConfigManager"; // 子容器中的服务
	static final ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, SERVICE_NAME);
	
	int getSaveConfigPeriod();
	void setSaveConfigPeriod(int saveConfigPeriod);
	int getConfigChangedListenerCount();
}
