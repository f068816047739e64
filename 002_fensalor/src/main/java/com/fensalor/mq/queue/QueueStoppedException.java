/*
 * Signals that an operation reached a queue that has been stopped; only a reason text is carried.
 */
package com.fensalor.mq.queue;

public class QueueStoppedException extends MessageQueueException {
    private static final long serialVersionUID = -5177907820278961512L;

    public QueueStoppedException(String reason) {
        super(reason);
    }
}
