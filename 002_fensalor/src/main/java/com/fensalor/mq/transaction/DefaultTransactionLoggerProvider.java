/*
 * Managed service owning a single CoordinatorLoggerImpl: starting the service runs its startUp,
 * which opens the stores and recovers, and stopping runs its shutdown. Every coordinator gets that
 * same logger, and each queue gets a new CohortLoggerImpl bound to the queue and the shared
 * coordinator logger.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.manager.MQService;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.server.MQServer;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class DefaultTransactionLoggerProvider extends MQService implements TransactionLoggerProvider, TransactionLoggerProviderMBean {
    /**
     * Created with the provider, but its stores stay closed until startService.
     */
    private CoordinatorLoggerImpl coorLogger = new CoordinatorLoggerImpl();

    public DefaultTransactionLoggerProvider() {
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

    @Override
    protected void startService() throws Exception {
        coorLogger.startUp();
    }

    @Override
    protected void stopService() throws Exception {
        coorLogger.shutdown();
    }

    public CohortLogger createCohortLogger(LocalQueue queue) {
        return new CohortLoggerImpl(queue, coorLogger);
    }

    /**
     * The coordinator argument is ignored; every caller shares one logger.
     */
    public CoordinatorLogger createCoordinatorLogger(Coordinator coordinator) {
        return coorLogger;
    }

    public CoordinatorLogger getDefaultCoordinatorLogger() {
        return coorLogger;
    }

}
