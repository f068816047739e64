/*
 * Moves failed messages into a dead-letter queue, either the queue's own one (falling back to the
 * server default) or straight to the server default. The per-queue path stores a tagged copy and
 * removes the original from the source queue, except for expiry. The default path tags the message
 * itself and puts it in a transaction that is committed, or rolled back on failure.
 */
package com.fensalor.mq.util;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.message.WireMessageUtils;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.transaction.TransactionId;

import java.util.Objects;

/**
 * 死信队列相关辅助工具类，提供发送消息到默认死信队列以及针对每个queue特定的死信队列
 */
public class DeadLetterUtils {

    //将消息转发指定队列的死信队列
    public static void sendToDeadLetterQueue(LocalQueue queue, MessageHandle handle, WireMessage msg, int cause, String causeMsg) throws MessageQueueException {
        WireMessage dmsg = WireMessageUtils.createWireMessage(msg);//先copy再修改
        dmsg.setDeathType(cause);
        dmsg.setDeathCause(causeMsg);
        dmsg.setOriginalExpiredTime(msg.getExpiration());
        dmsg.setDeadLetterSource(queue.getQueueName());
        dmsg.setDeadLetterSourceRouter(queue.getLocalRouterName());
        // Expiration is cleared only after its old value has been kept as the original expiry
        // time.
        dmsg.setExpiration(0);

        MessageHandle newHandle = new MessageHandle(dmsg);
        LocalQueue deadLetterQueue = queue.getDeadLetterQueue();

        if (deadLetterQueue == null) {
            deadLetterQueue = MQServer.getInstance().getDefaultDeadLetterQueue();
        }
        if (Objects.equals(deadLetterQueue.getQueueName(), queue.getQueueName())) {//死信队列如果设置成要处理该消息的队列，则认为是不合理的
            queue.getLog().warning("the deadLetterQueue of queue[" + queue.getQueueName() + "]  is itself ,and this circumstance should not happens. message has been[" + msg.getUid() + "] discarded.");
            // Returns after the warning without storing the copy or removing the original.
            return;
        }

        try {
            // In all three branches the original is removed unless the cause is 2; only in the
            // stored branch is the copy's handle enabled, and that happens after the removal.
            if (deadLetterQueue.accept(newHandle)) {
                if (deadLetterQueue.getEQPolicy().acceptMessage(dmsg)) {
                    deadLetterQueue.store(dmsg);
                    // 2: 过期导致的死信，原消息不在此处删除
                    if (2 != cause) {
                        queue.directRemoveMessage(handle);
                    }
                    deadLetterQueue.enableHandle(dmsg.getMessageHandle());
                } else {
                    if (2 != cause) {
                        queue.directRemoveMessage(handle);
                    }
                }
            } else {
                if (2 != cause) {
                    queue.directRemoveMessage(handle);
                }
            }
        } catch (MessageQueueException e) {
            // A queue failure is logged and not rethrown, and the send warning below is still
            // logged.
            queue.getLog().warning("Exception Occured!", e);
        }
        queue.getLog().warning("message [" + msg.getUid() + "] send to dead letter Queue [" + deadLetterQueue.getQueueName() + "]");

    }

    /**
     * 将消息转发到默认的死信队列
     */
    public static void sendToDefaultDeadLetterQueue(WireMessage message, int cause, String causeMsg) throws MessageQueueException {
        // Unlike the per-queue path, the passed message is modified in place, not copied.
        message.setDeathType(cause);
        message.setDeathCause(causeMsg);
        message.setOriginalExpiredTime(message.getExpiration());
        message.setExpiration(0);
        LocalQueue dld = MQServer.getInstance().getDefaultDeadLetterQueue();
        TransactionId txk = dld.createTransaction();
        try {
            dld.putMessage(txk, message);
            dld.commit(txk);
        } catch (MessageQueueException ex) {
            try {
                // Any rollback failure is swallowed, so the original put or commit exception is
                // the one rethrown.
                dld.rollback(txk);
            } catch (Exception e) {
            }
            throw ex;
        }

        MQServer.getInstance().getLogger().warning("message [" + message.getUid() + "] send to dead letter Queue [" + dld.getQueueName() + "]");

    }
}
