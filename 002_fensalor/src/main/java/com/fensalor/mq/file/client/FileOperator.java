/*
 * Base for file-transfer operations over one JMS connection. Subclasses supply the work through
 * getRunner, and doOpt runs it on the calling thread or on threadNum worker threads, waits for all
 * of them, then rethrows the first uncaught error. Progress lives in two counters: totalSizeOpt
 * holds cumulative bytes and feeds the OptMonitor timer, which reports to the listener.
 * sizeOptPerInterval holds bytes per check period and feeds the SpeedController timer. When a
 * speed limit is set, SpeedController nudges sleepInterval up or down, and sleep() applies it. The
 * semaphore guards the listener and both timer fields.
 */
package com.fensalor.mq.file.client;

import com.fensalor.jms.util.JmsIOHelper;
import com.fensalor.mq.file.client.base.IMessageRequestor;
import com.fensalor.mq.file.client.base.QueueBaseMessageRequestor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;

public abstract class FileOperator<T extends FileOptResult> implements IFileOperator<T> {

    private static final int DEF_IO_BUFFER_SIZE = 1024 * 64;  //64KB为缺省的IO缓存, 客户需要根据平台, 对磁盘, 网络都会有所影响, 可自己设置适合的大小.

    private static final int DEF_THREAD_NUM = 1;

    /**
     * Floor for the speed check period in milliseconds; setSpeedCheckInterval raises anything
     * smaller to this value.
     */
    private static final int DEF_CHECK_INTERVAL = 5000;

    /**
     * A speed of 0 means no limit; setSpeed stores 0 for any value that is not positive.
     */
    private static final long DEF_SPEED_PRE_SECOND = 0;

    protected volatile long speed = DEF_SPEED_PRE_SECOND;

    /**
     * Period in milliseconds between SpeedController runs, and the length of the window over which
     * target bytes are computed.
     */
    protected volatile int  checkInterval = 5000;

    protected volatile int  ioBufferSize = DEF_IO_BUFFER_SIZE;

    protected final Connection conn;

    protected final Object semaphore = new Object();

    /**
     * Bytes processed since the last SpeedController run; each run reads it and resets it to 0
     * with getAndSet.
     */
    protected final AtomicLong sizeOptPerInterval = new AtomicLong(0);

    /**
     * Pause in milliseconds that each sleep() call applies while a speed limit is active;
     * SpeedController keeps it at 0 or above.
     */
    protected final AtomicInteger sleepInterval   = new AtomicInteger(0);

    /**
     * Cumulative bytes processed; OptMonitor reads it to compute speed and to fill in the result.
     */
    protected final AtomicLong  totalSizeOpt      = new AtomicLong(0);

    protected IFileOptListener<T> optListener;

    protected volatile Timer speedController;

    protected volatile Timer optMonitor;

    protected final IMessageRequestor requestor;

    protected volatile int threadNum = DEF_THREAD_NUM;

    /**
     * Holds the first error thrown out of a worker thread; doOpt throws it once the workers are
     * done.
     */
    protected volatile Throwable exception;

    /**
     * doOpt creates a fresh latch sized to threadNum for each multithreaded run and waits for it
     * to reach zero; doOpt itself never counts it down.
     */
    protected volatile CountDownLatch latch;

    protected volatile boolean closed = false;

    protected final boolean needMd5;

    protected FileOperator(boolean needMd5, long receiveWaiteTimeout, Connection conn) {
        this.conn = conn;
        this.needMd5 = needMd5;
        this.requestor = new QueueBaseMessageRequestor(conn, receiveWaiteTimeout);
    }

    protected void sleep() {
        //如果不需要sleep, 那么sleepTime一定会为0, 也可以当作条件
        final long sleep = sleepInterval.get();
        // The if has no braces, so it governs the whole try that follows.
        if (speed > 0 && sleep > 0)
        try {
            Thread.sleep(sleepInterval.get());
        } catch (InterruptedException e) {
            //DO NOTHING
        }
    }

    protected abstract Runnable getRunner();

    protected void doOpt(String threadName) throws Throwable {
        try {
            // A single thread runs on the caller with no latch and no handler, so the runner's own
            // exception propagates directly.
            if (threadNum == 1) {
                getRunner().run();
            } else {
                latch = new CountDownLatch(threadNum);
                ExceptionHandler handler = new ExceptionHandler();
                for (int i = 0; i < threadNum; i++) {
                    // Each worker gets its own Runnable from getRunner and is named
                    // threadName:index, for example copy:0 and copy:1.
                    Thread worker = new Thread(getRunner(), threadName + ":" + i);
                    worker.setUncaughtExceptionHandler(handler);
                    worker.start();
                }
                boolean stat = false;
                // Long.MAX_VALUE microseconds is effectively unbounded; the loop retries after an
                // interrupt until the latch actually reaches zero.
                while (!stat) {
                    try {
                        stat = latch.await(Long.MAX_VALUE, TimeUnit.MICROSECONDS);
                    } catch (Exception e) {
                        //DO NOTHING
                    }
                }
            }
        } finally {
            // Runs on both paths, so an error recorded by ExceptionHandler reaches the caller
            // after every worker has finished.
            if (exception != null) {
                throw exception;
            }
        }
    }

    protected void startFileListener(T result) {
        synchronized (semaphore) {
            if (optListener != null) {
                // Daemon timer whose first report fires at once and then repeats every getInterval
                // milliseconds; the current total is the baseline for the first speed figure.
                optMonitor = new Timer("File-Monitor", true);
                optMonitor.schedule(new OptMonitor(totalSizeOpt.get(), result), 0, optListener.getInterval());
            }
        }
    }

    protected void startSpeedController() {
        synchronized (semaphore) {
            // With no speed limit no controller is started; with one, the first check comes after
            // one full checkInterval.
            if (speed > 0) {
                speedController = new Timer("Speed-Controller", true);
                speedController.schedule(new SpeedController(), checkInterval, checkInterval);
            }
        }
    }

    @Override
    public void setFileListener(IFileOptListener<T> optListener) {
        synchronized (semaphore) {
            this.optListener = optListener;
        }
    }

    @Override
    public void cancelFileListener() {
        synchronized (semaphore) {
            if (optMonitor != null) {
                optMonitor.cancel();
                optMonitor = null;
            }
        }
    }

    @Override
    public void cancelSpeedCtrl() {
         synchronized (semaphore) {
            if (speedController != null) {
                speedController.cancel();
                speedController = null;
            }
        }
    }

    @Override
    public void cancel() {
        // Stops both timers and marks the operator closed but keeps the connection open; close
        // does the reverse for the connection and leaves the timers running.
        closed = true;
        cancelSpeedCtrl();
        cancelFileListener();
    }

    @Override
    public void close() {
        closed = true;
        JmsIOHelper.closeJMSResource(conn);
    }

    @Override
    public void setSpeed(long speedPerSecond) {
        // Clearing sleepInterval when the limit is removed means a later limit starts from no
        // pause instead of from an old value.
        this.speed = speedPerSecond > 0 ? speedPerSecond : DEF_SPEED_PRE_SECOND;
        if (speed == 0) {
            sleepInterval.set(0);
        }
    }

    @Override
    public long getSpeed() {
        return speed;
    }

    @Override
    public int getThreadNum() {
        return threadNum;
    }

    @Override
    public void setThreadNum(int threadNum) {
        this.threadNum = threadNum > 0 ? threadNum : DEF_THREAD_NUM;
    }

    @Override
    public int getSpeedCheckInterval() {
        return checkInterval;
    }

    @Override
    public void setSpeedCheckInterval(int speedCheckInterval) {
        // A requested 2000 ms becomes 5000 ms, while 8000 ms is kept.
        this.checkInterval = speedCheckInterval < DEF_CHECK_INTERVAL ? DEF_CHECK_INTERVAL : speedCheckInterval;
    }

    @Override
    public int getIOBufferSize() {
        return ioBufferSize;
    }

    @Override
    public void setIOBufferSize(int ioBufferSize) {
        this.ioBufferSize = ioBufferSize > 0 ? ioBufferSize : DEF_IO_BUFFER_SIZE;
    }

    private final class OptMonitor extends TimerTask {
        private long    lastOpt;
        private final T result;

        OptMonitor(long lastOpt, T result) {
            this.lastOpt = lastOpt;
            this.result  = result;
        }

        @Override
        public void run() {
            // The listener is read on every tick, so setting it to null silences reports without
            // cancelling the timer.
            final IFileOptListener optListener = FileOperator.this.optListener;
            if (optListener != null) {
                final long totalOpt  = FileOperator.this.totalSizeOpt.get();
                //这里不是很精确, 由于Timer本身并不会精确的在每个interval的时间去执行该定时任务
                //所以这里直接使用interval作为参考不是很合理
                final long speed = (totalOpt - lastOpt) / optListener.getInterval() * 1000;
                lastOpt = totalOpt;
                // The result carries the cumulative byte count, not the bytes since the last tick.
                result.setOptSize(totalOpt);
                optListener.stats(result, speed);
            }
        }
    }

    private class SpeedController extends TimerTask {
        //百分比阀值, 允许有10%的误差
        private final static int minGradient = 10;
        private final static int maxGradient = 30;

        public void run() {
            if (FileOperator.this.speed > 0) {
                //取出本周期的操作量并清零
                final long sizeOptPerSecond = FileOperator.this.sizeOptPerInterval.getAndSet(0);
                // Target bytes for one period: at 1,000,000 bytes per second and a 5000 ms
                // interval the target is 5,000,000.
                final long target = FileOperator.this.speed * FileOperator.this.checkInterval / 1000;
                final int gradient = gradient(target, sizeOptPerSecond);
                int sleepTime = FileOperator.this.sleepInterval.get() + gradient;
                // A negative sum is clamped to 0, so the pause never goes below zero.
                sleepTime = sleepTime > 0 ? sleepTime : 0;
                FileOperator.this.sleepInterval.set(sleepTime);
            }
        }

        //根据实际值与目标值的偏差, 返回sleep时间的调整量
        private int gradient(long target, long realVal) {
            final long difReal = realVal - target;
            final int gradient;
            if (difReal != 0) {
                // The threshold is a tenth of the target. With a target of 5,000,000, a result of
                // 5,200,000 is 200,000 over, within 500,000, so the pause grows by 10 ms. A result
                // of 4,000,000 is 1,000,000 under, beyond the threshold, so the pause shrinks by
                // 30 ms.
                gradient = Math.abs(difReal) > (target / minGradient) ? (difReal < 0 ? -maxGradient : maxGradient) : (difReal < 0 ? -minGradient : minGradient);
            } else {
                gradient = 0;
            }
            return gradient;
        }
    }

    private final class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Only the first error is kept; later worker errors are dropped.
            if (exception == null) {
                exception = e;
            }
        }
    }
}
