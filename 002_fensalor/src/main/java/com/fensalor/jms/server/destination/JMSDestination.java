/*
 * Server-side destination contract used by sessions, covering address options, routing names,
 * sending, the transaction factory, permission setup, consumer creation and the size limit. In the
 * implementations shown, initPermission must run before sends or consumers are allowed.
 */
package com.fensalor.jms.server.destination;

import com.fensalor.jms.server.JMSConsumer;
import com.fensalor.jms.server.JMSSession;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.MQTransactionFactory;

import javax.transaction.xa.Xid;

public interface JMSDestination {
    /**
     * 获取目的地的id,由地址生成
     */
    String getId();

    /**
     * 获取目的对应的参数
     */
    String getOption(String key);

    /**
     * 获取目的地对应的参数
     */
    String getOption(String key, String def);

    /**
     * 获取目的地对应的参数值
     */
    int getOptionIntValue(String key, int def);
    
    /**
     * 获取目的地对应的参数值
     */
    boolean getOptionBooleanValue(String key, boolean def);

    /**
     * 是否包含参数
     */
    boolean containsOptions(String name);

    /**
     * 返回目的地
     */
    String getDestination();

    /**
     * 返回目的地对应的路由名称
     */
    String getRouterName();

    /**
     * 发送消息
     */
    void sendMessage(JMSSession session,Xid x,WireMessage msg,MQTransaction t) throws Exception;
    
    /*
     * 返回事务工厂
     */
    MQTransactionFactory getMQTransactionFactory() throws Exception;
    
    /**
     * 在发送和接收消息之前进行权限检查
     */
    void initPermission();
    
    /**
     * 创建Consumer
     */
    JMSConsumer createConsumer(JMSSession session, int ackmodel, String selectString, boolean noLocal) throws Exception;
    
    /**
     * Limit applied to sends; in the implementations shown, zero or a negative value means no
     * limit.
     */
    int getMaxMessageSize();
}
