/*
 * Turns queue depth and volume changes into event messages sent to a configured event destination.
 * Depth and volume monitors check each new value against bounds and send an event only when
 * breakBound reports a crossing. A timer monitor sends the latest depth and volume on its own
 * schedule. The fire methods record the current values, which every outgoing message carries, and
 * the init methods must run before bound or timer events take effect.
 */
package com.fensalor.mq.queue.event;

import com.fensalor.logging.Logger;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.util.BoundMonitor;
import com.fensalor.mq.util.MessageUtils;
import com.fensalor.mq.util.QueueTimerMonitor;

public final class DefQueueEventMonitor implements QueueEventMonitor {
    private static final int EVENT_TYPE = 1;

    /**
     * Until initDepthMonitor or initVolumeMonitor runs, bound checks go to the NonBoundMonitor
     * placeholder.
     */
    private volatile BoundMonitor depthMonitor = BoundMonitor.NonBoundMonitor;
    private volatile BoundMonitor volumeMonitor = BoundMonitor.NonBoundMonitor;
    private volatile QueueTimerMonitor timerMonitor;

    private final MQServer server;
    private final String eventDest;
    private final String qName;
    private final Logger log;
    private final LocalQueue queue;
    /**
     * Last values seen; the timer handler reads them, and every event message includes both.
     */
    private long currentDepth;
    private long currentVolume;

    public DefQueueEventMonitor(MQServer server, LocalQueue queue, String eventDest) {
        this.server = server;
        this.eventDest = eventDest;
        this.qName = queue.getQueueName();
        this.log = queue.getLog();
        this.queue = queue;
    }

    public void initDepthMonitor(long curDepth, long maxDepth, int lowDepthPercent, int highDepthPercent) {
        currentDepth = curDepth;
        // BoundMonitor takes the high percent before the low one, the reverse of this method's
        // parameter order.
        depthMonitor = new BoundMonitor(curDepth, maxDepth, highDepthPercent, lowDepthPercent);
    }

    public void initVolumeMonitor(long curVolume, long maxVolume, int lowVolumePercent, int highVolumePercent) {
        currentVolume = curVolume;
        volumeMonitor = new BoundMonitor(curVolume, maxVolume, highVolumePercent, lowVolumePercent);
    }

    public void initTimerMonitor(long interval, boolean enabled) {
        timerMonitor = new QueueTimerMonitor(interval, enabled);
        timerMonitor.setHandler(new QueueTimerMonitor.QueueTimerEventHandler() {
            @Override
            public boolean handlerTimerEvent(boolean persisted) {
                try {
                    // && binds tighter than ||, so the event goes out when depth and volume are
                    // both non-zero, or whenever persisted is true. For example, depth 5 with
                    // volume 0 and persisted false sends nothing but still returns true.
                    if (currentDepth != 0 && currentVolume != 0 || persisted) {
                        if (!queue.isRunning())
                            throw new Exception("Monitoring queue: " + qName + " is stoped!");
                        // event code 5 is the periodic timer event
                        MessageUtils.sendQueueEventMessage(server, qName,
                                                          EVENT_TYPE, 5, currentDepth, currentVolume, eventDest);
                    }
                    return true;
                } catch (Exception e) {
                    log.warning("Failed to send queue timer event to " + eventDest, e);
                    // False reports to the timer that the send failed, whether because the queue
                    // was stopped or because sending threw.
                    return false;
                }
            }
        });
        timerMonitor.start();
    }

    @Override
    public void fireDepthEvent(long curDepth) {
        try {
            currentDepth = curDepth;
            sendEvent(curDepth, true);
        } catch (Exception e) {
            log.warning("Failed to send queue depth event to " + eventDest, e);
        }
    }

    @Override
    public void fireVolumeEvent(long curVolume) {
        try {
            currentVolume = curVolume;
            sendEvent(curVolume, false);
        } catch (Exception e) {
            log.warning("Failed to send queue volume event to " + eventDest, e);
        }
    }

    @Override
    public void fireTimerEvent(long curDepth, long curVolume) {
        currentDepth = curDepth;
        // Only records the values; the timer handler sends them when it runs.
        currentVolume = curVolume;
    }

    private void sendEvent(long value, boolean depth) throws Exception {
        BoundMonitor bm = depth ? depthMonitor : volumeMonitor;
        int bound;
        synchronized (bm) {
            // Locking the chosen monitor serialises concurrent breakBound calls on it.
            bound = bm.breakBound(value);
        }
        // A result of 0 sends nothing. For a depth update, a result of 1 sends code 1 and any
        // other non-zero result sends code 2; volume updates map to 3 and 4 the same way.
        if (bound != 0) {
            // depth events use codes 1 and 2, volume events codes 3 and 4
            int eventCode = -1;
            if (bound == 1)
                eventCode =  depth ?  1 : 3;
            else
                eventCode =  depth ?  2 : 4;
            MessageUtils.sendQueueEventMessage(server, qName,
                                              EVENT_TYPE, eventCode, currentDepth, currentVolume, eventDest);
        }
    }
}
