// Stand-in for the host application server's interface com.fensalor.util.ThreadPool.
package com.fensalor.util;

public interface ThreadPool {
    void run(Runnable task);

    void setDaemon(boolean daemon);
}
