/*
 * Provider with the same name, object name and parent as DefaultTransactionLoggerProvider, but
 * extending MQManagedObject without start or stop hooks. Each factory method returns the shared
 * no-op logger instance whatever queue or coordinator is passed, so nothing is written or
 * recovered.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.manager.MQManagedObject;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.server.MQServer;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class NullTransactionLoggerProvider extends MQManagedObject implements TransactionLoggerProvider,
        TransactionLoggerProviderMBean {

    public NullTransactionLoggerProvider() {
        super("TransactionLogProvider");
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName obj) {
        return OBJECT_NAME;
    }

    @Override
    public ObjectName getParent() {
        return MQServer.OBJECT_NAME;
    }

    public CohortLogger createCohortLogger(LocalQueue queue) {
        return NullCohortLogger.getInstance();
    }

    public CoordinatorLogger createCoordinatorLogger(Coordinator coordinator) {
        return NullCoordinatorLogger.getInstance();
    }

    public CoordinatorLogger getDefaultCoordinatorLogger() {
        return NullCoordinatorLogger.getInstance();
    }

}
