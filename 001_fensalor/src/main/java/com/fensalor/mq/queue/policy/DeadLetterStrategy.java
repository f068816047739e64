/*
 * Declares the contract a queue uses to decide whether a message goes to the dead-letter queue. It
 * also declares the property keys an implementation reads when it resolves its settings from a
 * URI-style string.
 */
package com.fensalor.mq.queue.policy;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;

public interface DeadLetterStrategy {
    /**
     * 标识需要处理过期消息
     */
    public static final String EXPIRED = "expired";
    /**
     * 重投递次数上限，达到该次数的消息标记到死信队列(缺省为3次)
     */
    public static final String REDELIVERYLIMIT = "redeliveryLimit";
    /**
     * 标识需要处理抛弃的消息
     */
    public static final String DISCARD = "discard";

    /**
     * 标识需要处理重投递次数达到上限的消息。
     */
    public static final String REDELIVERY = "redelivery";
    /**
     * 根据死信队列定义和消息的类型来判断该消息是否需要标记到死信队列
     */
    public boolean isSendToDeadLetter(WireMessage msg, int type);

    /**
     * 解析队列属性
     */
    public void resolveURI(String beanWithParam) throws MessageQueueException;
}
