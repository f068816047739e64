/*
 * Factory for transaction loggers: a default coordinator logger, and cohort or coordinator loggers
 * built per queue or per coordinator.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.queue.LocalQueue;

public interface TransactionLoggerProvider {

    CoordinatorLogger getDefaultCoordinatorLogger();

    CohortLogger createCohortLogger(LocalQueue queue);

    CoordinatorLogger createCoordinatorLogger(Coordinator coordinator);
}
