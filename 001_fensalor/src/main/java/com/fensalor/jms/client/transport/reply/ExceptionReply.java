package com.fensalor.jms.client.transport.reply;

import com.fensalor.jms.client.transport.Reply;

import java.io.Serializable;

/**
 * A reply response with an exception result.
 */
public final class ExceptionReply implements Reply, Serializable {

    private static final long serialVersionUID = 1L;

    private final Throwable cause;

    /**
     * Constructs a reply for a request with an exception.
     * @param message
     *           The exception message string.
     * @param cause
     *           The exception corresponding to the corresponding request,
     */
    public ExceptionReply(String message, Throwable cause) {
        // This only checks when assertions are enabled; otherwise null values pass through.
        assert message != null && cause != null;
        // The cause is wrapped in a plain Exception that carries the message, so getCause returns
        // the wrapper, not the original.
        this.cause = new Exception(message, cause);
    }

    /**
     * Constructs a reply for a requestm with an exception message string.
     * @param message
     *           The exception message string.
     */
    public ExceptionReply(String message) {
        assert message != null;
        // Without a cause, a new Exception carrying just the message is stored.
        this.cause = new Exception(message);
    }

    /**
     * Constructs a reply for a request with an exception.
     * @param cause
     *           The exception corresponding to the corresponding request,
     */
    public ExceptionReply(Throwable cause) {
        assert cause != null;
        // The throwable is stored unwrapped and must itself serialize for the reply to be sent.
        this.cause = cause;
    }

    /**
     * Gets the exception instance thrown by the
     * corresponding request.
     * @return The response to the corresponding request.
     */
    public Throwable getCause() {
        return cause;
    }

}
