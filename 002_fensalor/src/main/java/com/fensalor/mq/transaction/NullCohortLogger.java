/*
 * Cohort logger that records nothing: every method body is empty except recoverMessages, which
 * returns null for any handle, so no message is ever recovered. One instance is created eagerly
 * behind a private constructor and handed out through getInstance; NullTransactionLoggerProvider
 * gives this same instance to every queue.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.util.Uuid;

import java.util.List;

import javax.transaction.xa.Xid;

class NullCohortLogger implements CohortLogger {

    private static NullCohortLogger intance = new NullCohortLogger();

    private NullCohortLogger() {
    }

    public static NullCohortLogger getInstance() {
        return intance;
    }

    public void forget(TransactionId id, List<WireMessage> pdMessages, List<MessageHandle> ids) {
    }

    public void prepareGet(TransactionId id, Xid xid, Uuid forwardId) {
    }

    public void preparePut(TransactionId id, Xid xid, Uuid forwardId) {
    }

    public void preparedGet(TransactionId id, Xid xid, Uuid forwardId) {
    }

    public void preparedPut(TransactionId id, Xid xid, Uuid forwardId) {
    }

    public void restoreMessage(RestoreCallback cb) throws MessageQueueException {
    }

    /**
     * Returns null for every handle.
     */
    public WireMessage recoverMessages(MessageHandle handle) throws MessageQueueException {
        return null;
    }

    public void start() throws MessageQueueException {
    }

    public void stop() throws MessageQueueException {
    }

    public void writeUndoGetLog(TransactionId id, MessageHandle handle, WireMessage old) {
    }

    public void writeUndoPutLog(TransactionId id, MessageHandle handle, WireMessage wm) {
    }

    public void delete() throws MessageQueueException {
    }

}
