/*
 * Shared no-op monitor whose methods ignore every value, for queues that send no events; obtain it
 * through the instance field, since the constructor is private.
 */
package com.fensalor.mq.queue.event;

public final class NonQueueEventMonitor implements QueueEventMonitor {
    public final static QueueEventMonitor instance = new NonQueueEventMonitor();

    private NonQueueEventMonitor() {}

    @Override
    public void fireDepthEvent(long depth) { /* empty */ }

    @Override
    public void fireVolumeEvent(long volume) { /* empty */ }

    @Override
    public void fireTimerEvent(long depth, long volume) { /* empty */ }
}
