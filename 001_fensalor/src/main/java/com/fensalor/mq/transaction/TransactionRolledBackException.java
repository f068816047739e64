/*
 * Exception for a rolled-back transaction, carrying a reason, a numeric return code or a string
 * error code, and an optional cause; every constructor ends in a MessageQueueException
 * constructor.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.queue.MessageQueueException;

public class TransactionRolledBackException extends MessageQueueException {

    private static final long serialVersionUID = -4044940315453852808L;

    public TransactionRolledBackException(String reason) {
        // Uses -1 as the return code when the caller supplies none.
        this(reason, -1);
    }

    public TransactionRolledBackException(String reason, int retcode) {
        super(reason, retcode);
    }

    public TransactionRolledBackException(String reason, String errorCode) {
        super(reason, errorCode);
    }

    public TransactionRolledBackException(Throwable cause) {
        // The reason is taken from the cause, so a null cause throws NullPointerException here.
        this(cause.getMessage(), -1, cause);
    }

    public TransactionRolledBackException(String reason, Throwable cause) {
        this(reason, -1, cause);
    }

    public TransactionRolledBackException(int retcode, Throwable cause) {
        this(cause.getMessage(), retcode, cause);
    }

    public TransactionRolledBackException(String reason,
            int retcode, Throwable cause) {
        super(reason, retcode, cause);
    }
}
