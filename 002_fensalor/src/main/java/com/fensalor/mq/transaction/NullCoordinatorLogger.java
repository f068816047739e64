/*
 * Coordinator logger that keeps no state: each write method is empty, and one eagerly created
 * instance is shared through getInstance by NullTransactionLoggerProvider.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.queue.MessageQueueException;

import java.util.Collection;

import javax.transaction.xa.Xid;

class NullCoordinatorLogger implements CoordinatorLogger {

    private static NullCoordinatorLogger intance = new NullCoordinatorLogger();

    private NullCoordinatorLogger() {
    }

    public static NullCoordinatorLogger getInstance() {
        return intance;
    }

    public void commit(Xid xid) {
    }

    public void commited(Xid xid) {
    }

    public void commitedInComplete(Xid xid, int countInDoubt) {
    }

    public void prepare(Xid xid, Collection<MQTransaction> trans, String parentCoordinator) {
    }

    public void prepared(Xid xid) {
    }

    public void rollbackInComplete(Xid xid, int countInDoubt) {
    }

    public void rollback(Xid xid) {
    }

    public void start() throws MessageQueueException {
    }

    public void stop() throws MessageQueueException {
    }

    /**
     * Returns -1 for every xid, the value CoordinatorLoggerImpl gives when stopped or when a
     * record is PREPARED, rather than 0.
     */
    public int getCohortCountInDoubt(Xid xid) {
        return -1;
    }

    public void notifyResourceEnable(Object obj) {
    }

}
