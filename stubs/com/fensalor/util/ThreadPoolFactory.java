// Stand-in for the host application server's class com.fensalor.util.ThreadPoolFactory:
// thread pools over a java.util.concurrent executor.
package com.fensalor.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolFactory {
    private ThreadPoolFactory() {
    }

    public static ThreadPool newThreadPool(String name) {
        return new ExecutorThreadPool(name);
    }

    private static final class ExecutorThreadPool implements ThreadPool {
        private final AtomicInteger seq = new AtomicInteger();
        private volatile boolean daemon;
        private final ExecutorService executor;

        ExecutorThreadPool(final String name) {
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
                t.setDaemon(daemon);
                return t;
            });
        }

        public void run(Runnable task) {
            executor.execute(task);
        }

        /** Applies to the threads created from now on. */
        public void setDaemon(boolean daemon) {
            this.daemon = daemon;
        }
    }
}
