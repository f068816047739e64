/*
 * A single daemon thread drains a bounded queue that holds both log records and appender-change
 * tasks, and hands each record to every registered appender in turn. Additions and removals of
 * appenders are queued as tasks, so the appender list is touched only on this thread and needs no
 * lock. Each change takes effect in queue order relative to the records around it.
 */
package com.fensalor.mq.env.def;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class LogOutputer extends Thread {
    public final static int MAX_LOG_RECORDS = 10000;
    
    /**
     * Capacity is 10000. When the queue is full, appendLog blocks, while the add calls in the
     * appender methods throw IllegalStateException instead.
     */
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>(MAX_LOG_RECORDS);
    private final ArrayList<LogAppender> appenders = new ArrayList<LogAppender>();
    
    public LogOutputer() {
        super("LogOutputer");
        super.setDaemon(true);
        // The thread starts in the constructor, so records can be queued as soon as the object
        // exists.
        start();
    }
    
    public void addAppender(final LogAppender appender) {
        queue.add(new Runnable() {
            @Override
            public void run() {
                appenders.add(appender);
            }
        });
    }
    
    public void removeAppender(final LogAppender appender) {
        queue.add(new Runnable() {
            @Override
            public void run() {
                appenders.remove(appender);
            }
        });
    }
    
    public void appendLog(LogRecord log) {
        try {
            // The logging caller waits here while the queue is full, and an interrupt during that
            // wait surfaces as a RuntimeException.
            queue.put(log);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    protected void logFailed(Throwable err) {
        err.printStackTrace();
    }
    
    protected void doLog(LogRecord log) {
        try {
            // A plain index loop is enough because only this thread ever modifies the list.
            for (int i = 0; i < appenders.size(); ++i) {
                doLog(appenders.get(i), log);
            }
        } catch (Throwable err) {
            logFailed(err);
        }
    }
    
    protected void doLog(LogAppender appender, LogRecord log) {
        try {
            appender.appendLog(log);
            // flush on empty queue ...
            if (queue.size() == 0) {
                appender.flushLog();
            }
        } catch (Throwable err) {
            // Failures are reported per appender, so one failing appender does not stop the rest
            // from receiving the record.
            logFailed(err);
        }
    }
    
    protected void doTask(Runnable task) {
        try {
            task.run();
        } catch (Exception err) {
            logFailed(err);
        }
    }
    
    @Override
    public void run() {
        try {
            while (true) {
                // take waits until an item arrives. The loop ends only if something is thrown out
                // past the handlers.
                Object obj = queue.take();
                if (obj == null) continue;
                if (obj instanceof Runnable) {
                    doTask((Runnable) obj);
                } else if (obj instanceof LogRecord) {
                    doLog((com.fensalor.mq.env.def.LogRecord) obj);
                } else {
                    assert (false);
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }
}
