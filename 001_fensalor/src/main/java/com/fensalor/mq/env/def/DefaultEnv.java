/*
 * Fallback runtime environment in which loggers form a name tree under one root. Their records go
 * to a single shared LogOutputer thread, and tasks run on a pool of daemon threads. The static
 * block attaches a console appender to that shared outputer once per class load, so every
 * DefaultEnv instance prints to standard output.
 */
package com.fensalor.mq.env.def;

import com.fensalor.mq.env.LogLevel;
import com.fensalor.mq.env.Logger;
import com.fensalor.mq.env.RuntimeEnv;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class DefaultEnv extends RuntimeEnv {
    /**
     * DEBUG is 650, so by default DEBUG, INFO (800), WARNING (900), ERROR (950), DEV_DEBUG (2000)
     * and TEST (3000) are logged, while IOERR (630) is dropped.
     */
    public final static int DEFAULT_LOG_LEVEL = LogLevel.DEBUG.intValue();
    public final static LogOutputer _outputer = new LogOutputer();

    public final LoggerImpl logRoot;
    final LogOutputer outputer = _outputer;
    private int corePoolSize = 4;
    private int maxPoolSize = 200;

    public DefaultEnv(String instanceName,int logLevel) {
        super(instanceName);
        // The root has an empty name and no parent. Its level is copied to each child as that
        // child is created.
        this.logRoot = new LoggerImpl(this, null, null, logLevel);
    }

    public DefaultEnv(String instanceName) {
        this(instanceName, DEFAULT_LOG_LEVEL);
    }

    @Override
    public Logger getLogger(String loggerName) {
        return logRoot.getLogger(loggerName);
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }
    
    @Override
    public void setLogLevel(String loggerName, int logLevel) {
        // Creates the named logger if it does not exist yet, then pushes the level down to it and
        // to all of its existing descendants.
        logRoot.getLogger(loggerName).setLogLevel(logLevel);
    }
    
    static {
        _outputer.addAppender(new ConsoleAppender());
    }
    private  AtomicInteger seq=new AtomicInteger(0);
    /**
     * The pool is built during field initialization using the sizes held at that moment, 4 core
     * and 200 max. The queue is unbounded, so once the core threads are busy, further tasks wait
     * in it.
     */
    private final ThreadPoolExecutor threadPool=new ThreadPoolExecutor(corePoolSize,maxPoolSize,
                                                    30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),new ThreadFactory(){
                                                       @Override
                                                       public Thread newThread(Runnable r) {
                                                          // Threads are numbered ThreadPool#1, ThreadPool#2
                                                          // and so on, and are daemons, so they do not keep
                                                          // the JVM running.
                                                          Thread th=new Thread(r, "ThreadPool#"+seq.incrementAndGet());
                                                          th.setDaemon(true);
                                                          return th;
                                                       }
    });

    @Override
    public void startThread(Runnable task) throws Exception {
        threadPool.execute(task);
    }
}
