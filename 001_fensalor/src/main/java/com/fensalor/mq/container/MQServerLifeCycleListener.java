package com.fensalor.mq.container;

/**
 * 监听MQServerLifeCycle事件
 * 
 */
public interface MQServerLifeCycleListener {
    /** MQ启动 */
    public void afterMQServerStartup() throws Exception;
    
    /** MQ关闭 */
    public void beforeMQServerShutdown() throws Exception;
}
