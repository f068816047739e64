// Stand-in for the host application server's class com.fensalor.server.Config:
// the server home (system property fensalor.home, by default the working directory), the files
// under it, the server's shared timer and its transaction manager.
package com.fensalor.server;

import com.fensalor.transaction.jta.TransactionManagerImpl;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.TransactionManager;

public final class Config {
    public static final String HOME_PROPERTY = "fensalor.home";

    private static ScheduledExecutorService timer;
    private static TransactionManager transactionManager;

    private Config() {
    }

    public static String getFensalorHome() {
        return new File(System.getProperty(HOME_PROPERTY, System.getProperty("user.dir"))).getAbsolutePath();
    }

    /** A relative name is taken under the server home; an absolute one as it is. */
    public static File getFile(String name) {
        File file = new File(name);
        return file.isAbsolute() ? file : new File(getFensalorHome(), name);
    }

    public static synchronized ScheduledExecutorService getTimer() {
        if (timer == null) {
            AtomicInteger count = new AtomicInteger();
            timer = new ScheduledThreadPoolExecutor(4, r -> {
                Thread t = new Thread(r, "Server-Timer-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        }
        return timer;
    }

    public static synchronized TransactionManager getTransactionManager() {
        if (transactionManager == null) {
            try {
                transactionManager = new TransactionManagerImpl();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create the transaction manager", e);
            }
        }
        return transactionManager;
    }
}
