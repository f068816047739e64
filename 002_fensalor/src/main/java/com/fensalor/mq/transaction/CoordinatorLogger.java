/*
 * Receives notice of each two-phase step from Coordinator when a transaction spans more than one
 * group: prepare carries the participants and the parent coordinator, and the InComplete calls
 * carry the number of participants that failed. Coordinator calls start when it is constructed and
 * stop when it is closed.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.queue.MessageQueueException;

import java.util.Collection;

import javax.transaction.xa.Xid;

public interface CoordinatorLogger {
    
    void prepare(Xid xid,Collection<MQTransaction> txs,String paraneCoordinator);

    void prepared(Xid xid);

    void commit(Xid xid);

    void commited(Xid xid);

    void rollback(Xid xid);

    void commitedInComplete(Xid xid,int incompletes);

    void rollbackInComplete(Xid xid,int incompletes);

    int getCohortCountInDoubt(Xid xid);

    void start() throws MessageQueueException ;

    void stop() throws MessageQueueException ;

    void notifyResourceEnable(Object res);

}
