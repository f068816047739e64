/*
 * Queue exception whose constructors pass straight to the parent's matching ones. When
 * CoordinatorLoggerImpl.doCommit meets this type during recovery, it only logs a warning: the
 * failure neither counts as in doubt nor makes later transactions roll back.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.queue.MessageQueueException;

public class InvalidTransactionException extends MessageQueueException {

    private static final long serialVersionUID = -4022286467952654240L;

    public InvalidTransactionException(int code, Throwable t) {
        super(code, t);
    }

    public InvalidTransactionException(String message, int code, Throwable t) {
        super(message, code, t);
    }

    public InvalidTransactionException(String message, int code) {
        super(message, code);
    }

    public InvalidTransactionException(String message, Throwable t) {
        super(message, t);
    }

    public InvalidTransactionException(String message) {
        super(message);
    }

    public InvalidTransactionException(Throwable t) {
        super(t);
    }

}
