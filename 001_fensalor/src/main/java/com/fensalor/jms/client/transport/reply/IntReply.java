package com.fensalor.jms.client.transport.reply;

import com.fensalor.jms.client.transport.Reply;

import java.io.Serializable;

/**
 * A reply message with a integer result.
 */
public final class IntReply implements Reply, Serializable {

    private static final long serialVersionUID = 1L;

    private final int result;

    /**
     * Constructs a reply to a request with a integer result.
     * @param result The response to the corresponding request.
     */
    public IntReply(int result) {
        // The primitive value is stored directly and sent as is.
        this.result = result;
    }

    /**
     * Gets the result of the corresponding request.
     * @return The response to the corresponding request.
     */
    public int getResult() {
        // This returns the integer result.
        return result;
    }

}
