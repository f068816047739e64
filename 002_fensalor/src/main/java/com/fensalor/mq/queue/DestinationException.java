/*
 * Adds nothing to MessageQueueException but its type, so callers can catch it separately. The
 * queue managers here throw it for unknown names and for duplicate names in addQueue.
 */
package com.fensalor.mq.queue;

/**
 * DestinationException,当目的地没有找，描述不好或者不能被访问时,抛出此异常。
 *
 */
public class DestinationException extends MessageQueueException {

    private static final long serialVersionUID = 4637916580630857595L;

    public DestinationException(int code, Throwable cause) {
        super(code, cause);
    }

    public DestinationException(String message, int code, Throwable cause) {
        super(message, code, cause);
    }

    public DestinationException(String message, int code) {
        super(message, code);
    }

    public DestinationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DestinationException(String message) {
        super(message);
    }

    public DestinationException(Throwable cause) {
        super(cause);
    }

}
