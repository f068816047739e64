/*
 * Runs a handler periodically on a daemon Timer thread. After a fixed 10-second delay, and then
 * every checkTime milliseconds, it calls the handler with the checkEmpty flag; it cancels the
 * timer for good once the handler returns false. setHandler must be called before start(), because
 * start() schedules nothing while the handler is null or checkTime is not positive.
 */
package com.fensalor.mq.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时回调处理器,处理器返回false时停止监控
 */
public class QueueTimerMonitor {

    private static final boolean IS_DEAMON = true;

    /**
     * Static counter used only to give each timer thread a distinct name.
     */
    private static int timerCount = 0;

    private static final long DELAY = 10 * 1000;

    private QueueTimerEventHandler handler;

    private TimerTask task;

    private final long checkTime;

    private final boolean checkEmpty;

    private Timer timer;

    public QueueTimerMonitor(long checkTime, boolean checkEmpty) {
        this.checkEmpty = checkEmpty;
        // Negative intervals are stored as 0, which makes start() schedule nothing.
        if (checkTime >= 0) {
            this.checkTime = checkTime;
        } else {
            this.checkTime = 0L;
        }
        timer = new Timer("QueueTimerMonitor-Timer:" + (timerCount++), IS_DEAMON);
        task = new TimerTask() {
            @Override
            public void run() {
                if (null != handler) {
                    if (!handler.handlerTimerEvent(checkEmpty)) {
                        // Cancelling ends the Timer's thread; a cancelled Timer cannot be
                        // scheduled again, and scheduling the same TimerTask twice also throws
                        // IllegalStateException.
                        timer.cancel();
                    }
                }
            }
        };
    }

    public void setHandler(QueueTimerEventHandler handler) {
        this.handler = handler;
    }

    public void start() {
        if (checkTime > 0 && handler != null) {
            timer.schedule(task, DELAY, checkTime);
        }
    }

    public static interface QueueTimerEventHandler {

        /**
         * @param checkEmpty
         *            if true, need check whether is empty
         * @return continue or not. if true, monitor will go on, or monitor will being stopped.
         */
        boolean handlerTimerEvent(boolean checkEmpty);

    }

}
