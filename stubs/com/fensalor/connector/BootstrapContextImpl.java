// Stand-in for the host application server's class com.fensalor.connector.BootstrapContextImpl:
// what the connector container gives a resource adapter at start: a work manager running Work on
// pooled threads, the server transaction manager's XATerminator, and timers.
package com.fensalor.connector;

import com.fensalor.server.Config;
import com.fensalor.transaction.jta.TransactionManagerImpl;

import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import javax.resource.spi.BootstrapContext;
import javax.resource.spi.XATerminator;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.resource.spi.work.WorkRejectedException;

/**
 * Hands every context one JVM-wide work manager on cached daemon threads, a new daemon timer on
 * each call, and the transaction manager's XATerminator.
 */
public class BootstrapContextImpl implements BootstrapContext {
    private static final WorkManager WORK_MANAGER = new PooledWorkManager();

    public WorkManager getWorkManager() {
        return WORK_MANAGER;
    }

    public XATerminator getXATerminator() {
        return ((TransactionManagerImpl) Config.getTransactionManager()).getXATerminator();
    }

    public Timer createTimer() {
        return new Timer("Connector-Timer", true);
    }

    private static final class PooledWorkManager implements WorkManager {
        private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Connector-Work");
            t.setDaemon(true);
            return t;
        });

        public void doWork(Work work) throws WorkException {
            doWork(work, INDEFINITE, null, null);
        }

        /**
         * The start timeout and execution context are ignored here, unlike a
         * Connector-specification work manager, which rejects work not started within the start
         * timeout and imports the transaction the context carries.
         */
        public void doWork(Work work, long startTimeout, ExecutionContext ec, WorkListener listener) throws WorkException {
            try {
                submit(work, listener, new CountDownLatch(1)).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new WorkCompletedException(e);
            } catch (ExecutionException e) {
                throw new WorkCompletedException(e.getCause());
            }
        }

        public long startWork(Work work) throws WorkException {
            return startWork(work, INDEFINITE, null, null);
        }

        public long startWork(Work work, long startTimeout, ExecutionContext ec, WorkListener listener) throws WorkException {
            long begin = System.currentTimeMillis();
            CountDownLatch started = new CountDownLatch(1);
            submit(work, listener, started);
            try {
                started.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new WorkException(e);
            }
            return System.currentTimeMillis() - begin;
        }

        public void scheduleWork(Work work) throws WorkException {
            scheduleWork(work, INDEFINITE, null, null);
        }

        public void scheduleWork(Work work, long startTimeout, ExecutionContext ec, WorkListener listener) throws WorkException {
            submit(work, listener, new CountDownLatch(1));
        }

        private Future<?> submit(Work work, WorkListener listener, CountDownLatch started) throws WorkException {
            Future<?> future;
            try {
                future = executor.submit(() -> {
                    event(listener, WorkEvent.WORK_STARTED, work, null);
                    started.countDown();
                    try {
                        work.run();
                    } finally {
                        event(listener, WorkEvent.WORK_COMPLETED, work, null);
                    }
                });
            } catch (RejectedExecutionException e) {
                WorkRejectedException rejected = new WorkRejectedException(e);
                event(listener, WorkEvent.WORK_REJECTED, work, rejected);
                throw rejected;
            }
            event(listener, WorkEvent.WORK_ACCEPTED, work, null);
            return future;
        }

        private void event(WorkListener listener, int type, Work work, WorkException e) {
            if (listener == null)
                return;
            WorkEvent event = new WorkEvent(this, type, work, e);
            switch (type) {
            case WorkEvent.WORK_ACCEPTED: listener.workAccepted(event); break;
            case WorkEvent.WORK_REJECTED: listener.workRejected(event); break;
            case WorkEvent.WORK_STARTED: listener.workStarted(event); break;
            default: listener.workCompleted(event);
            }
        }
    }
}
