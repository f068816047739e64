/*
 * Thin subclass of `MessageQueueException` that carries only a message string, with no cause
 * attached.
 */
package com.fensalor.mq.routing;

import com.fensalor.mq.queue.MessageQueueException;

/**
 * 找不到到达目标的路由时抛出。
 */
public class NoRouteToDestinationException extends MessageQueueException{
    private static final long serialVersionUID = 190183710243375985L;

    public NoRouteToDestinationException(String msg) {
        super(msg);
    }   
}
