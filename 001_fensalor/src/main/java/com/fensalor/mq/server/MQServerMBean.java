/*
 * A management interface for the message server, exposing its configuration as getter and setter
 * pairs that JMX treats as attributes, with a few read-only attributes. It also has two operations
 * that start and stop the client event monitor. Constants at the end name the service and build
 * its ObjectName. A value set through a setter is handed to the implementing server; nothing here
 * stores it.
 */
package com.fensalor.mq.server;

import com.fensalor.mq.manager.MQManagedObjectMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import javax.management.ObjectName;

/**
 * Getters with no matching setter, such as the server IP, port and running state, are read-only
 * attributes under JMX standard MBean naming.
 */
public interface MQServerMBean extends MQManagedObjectMBean {
    // 默认StoreProvider
    public String getDefaultStoreProviderName();
    /**
     * The store provider named here is the default; per-queue settings are held elsewhere.
     */
    public void setDefaultStoreProviderName(String name);

    // Router
    public String getRouterName();
    //添加默认死信队列
    public void setDefaultDeadLetterQueueName(String defaultDeadLetterQueue);
    public String getDefaultDeadLetterQueueName();
    
    // 默认模版队列
    public String getDefaultTemplateQueueName();
    public void setDefaultTemplateQueueName(String name);
    
    // 远程消息转发队列
    public String getRemoteRouters();
    public void setRemoteRouters(String remoteRouters);
    
    // 算法口令
    public String getPassphrase();
    public void setPassphrase(String passphrase);

    // 是否采用事务发送消息
    public boolean getTransactedDelivery();
    public void setTransactedDelivery(boolean transactedDelivery);

    // 是否使用SSL安全通道
    public boolean getSecureTransport();
    public void setSecureTransport(boolean secureTransport);

    // 是否使用动态优先级
    public boolean isDynamicPriority();
    public void setDynamicPriority(boolean dynamicPriority);

    // 动态优先级的权重
    public int getDynamicPriorityWeight();
    /**
     * The weight is taken as a plain int with no range check in this interface.
     */
    public void setDynamicPriorityWeight(int dynamicPriorityWeight);

    // 基础存储目录
    public String getBaseStoreDir();
    public void setBaseStoreDir(String baseStoreDir);

    // 是否采用直接消息转发
    public boolean isMessageForwardDirect();
    public void setMessageForwardDirect(boolean directMessageForward);

    // 监听IP地址
    public String getServerIP();
    // 监听端口
    public int getServerPort();
    //服务运行状态
    public String getRunningState();
    
    public int getScheduledExecutorPoolSize();
    public void setScheduledExecutorPoolSize(int poolSize);
    
    // 默认临时StoreProvider
    public String getDefaultTempStoreProviderName();
    public void setDefaultTempStoreProviderName(String name);
    
    // 默认临时TemplateQueue
    public String getDefaultTempTemplateQueueName();
    public void setDefaultTempTemplateQueueName(String name);
    
    // 消息转发器数目
    public int getMessageForwarderNum();
    public void setMessageForwarderNum(int messageForwarderNum);
    
    // 客户端事件策略
    public String getClientEventPolicyName();
    public void setClientEventPolicyName(String clientEventPolicyName);
    
    /**
     * Neither method follows getter or setter naming, so JMX exposes start and stop as operations
     * rather than attributes.
     */
    public void startClientEventMonitor();
    public void stopClientEventMonitor();
    
    /**
     * 当消息转发发生异常时，是否需要丢弃
     * @return true 表示需要丢弃，否则 false
     */
    public boolean isDiscardWhenExcTransmit();
    
    /**
     * 当消息转发发生异常时，是否需要丢弃
     * @param discardWhenExcTransmit true 表示需要丢弃，否则 false
     */
    public void setDiscardWhenExcTransmit(boolean discardWhenExcTransmit);
    
    /**
     * 是否知己定义了消息转发规则
     */
    public boolean isUsedRouting();
    
    /**
     * 设置是否知己定义了消息转发规则
     * @param usedRouting true 表示需要消息转发规则，否则 false
     */
    public void setUsedRouting(boolean usedRouting);
    
    /**
     * DEF_MSG_RECOVERED_MAX, declared below, holds the value 10 for this setting.
     */
    public int getMsgRecoveredMax();
    public void setMsgRecoveredMax(int msgRecoveredMax);

    /**
     * True disables the advanced features, routing and clusters.
     */
    public boolean isAdvancedDisable();
    public void setAdvancedDisable(boolean advancedDisable);
    
    
    public static final int DEF_MSG_RECOVERED_MAX = 10;
    
    public static final String SERVICE_NAME = "AMQServer";

	/**
	 * Computed once when the interface is initialized, from the MQService type and SERVICE_NAME,
	 * so every user shares the same ObjectName.
	 */
	public static final ObjectName OBJECT_NAME = MBeanUtils
			.createObjectName(MQType.MQService, SERVICE_NAME);
}
