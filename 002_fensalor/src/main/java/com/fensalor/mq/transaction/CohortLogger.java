/*
 * Defines the per-queue log that a transaction cohort keeps. It has prepare and prepared records
 * per message id, undo records for messages taken by a get, and forget to drop records once a
 * transaction is settled, all within a start/stop/delete lifecycle. After a restart,
 * restoreMessage replays what was logged through a RestoreCallback supplied by the queue, which
 * re-adds, removes or holds messages under their xid.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.util.Uuid;

import java.util.Collection;
import java.util.List;

import javax.transaction.xa.Xid;

public interface CohortLogger {

    void preparePut(TransactionId txnId, Xid xid, Uuid msgId);

    void prepareGet(TransactionId txnId, Xid xid, Uuid msgId);

    void preparedPut(TransactionId txnId, Xid xid, Uuid msgId);

    void preparedGet(TransactionId txnId, Xid xid, Uuid msgId);

    /**
     * puts and gets list the messages whose log entries should be dropped.
     */
    void forget(TransactionId txnId, List<WireMessage> puts, List<MessageHandle> gets);

    void writeUndoGetLog(TransactionId txnId, MessageHandle msgHandle, WireMessage message);

    void writeUndoPutLog(TransactionId txnId, MessageHandle msgHandle, WireMessage message);

    // 启动时调用
    void start() throws MessageQueueException;

    // 停服务时调用
    void stop() throws MessageQueueException;

    // 删除时调用
    void delete() throws MessageQueueException;

    // 从存储中恢复消息
    void restoreMessage(RestoreCallback callback) throws MessageQueueException;

    WireMessage recoverMessages(MessageHandle handle) throws MessageQueueException;

    /**
     * getMessages supplies the handles the queue currently holds, so they can be checked against
     * the transaction log during restore.
     */
    static interface RestoreCallback {

        void add(MessageHandle msgHandle, WireMessage message) throws MessageQueueException;

        void preparedAdd(Xid xid, MessageHandle msgHandle) throws MessageQueueException;

        WireMessage remove(MessageHandle msgHandle) throws MessageQueueException;

        void preparedRemove(Xid xid, MessageHandle msgHandle, WireMessage message) throws MessageQueueException;

        Collection<MessageHandle> getMessages();
    }
}
