package com.fensalor.jms.client.transport.reply;

import com.fensalor.jms.client.transport.Reply;

import java.io.Serializable;

/**
 * A reply message with a boolean result.
 */
public final class BooleanReply implements Reply, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Immutable and serializable, so the result can be sent unchanged across the transport.
     */
    private final boolean result;

    /**
     * Constructs a reply to a request with a boolean result.
     * @param result The response to the corresponding request.
     */
    public BooleanReply(boolean result) {
        this.result = result;
    }

    /**
     * Gets the result of the corresponding request.
     * @return The response to the corresponding request.
     */
    public boolean getResult() {
        // The value is returned as sent, with no interpretation.
        return result;
    }

}
