/*
 * Supplies the LocalQueue used as the dead-letter queue.
 */
package com.fensalor.mq.queue;

public interface DeadLetterQueueCallback {
    LocalQueue getDeadLetterQueue();
}
