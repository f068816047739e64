/*
 * Callbacks through which a queue reports its current depth and volume.
 */
package com.fensalor.mq.queue.event;

public interface QueueEventMonitor {
    void fireDepthEvent(long depth);

    void fireVolumeEvent(long volume);

    void fireTimerEvent(long depth, long volume);
}
