package com.fensalor.jms.client.transport.reply;

import com.fensalor.jms.client.transport.Reply;

import java.io.Serializable;

/**
 * A reply message with a string result.
 */
public final class StringReply implements Reply, Serializable {

    private static final long serialVersionUID = 1L;

    private final String result;

    /**
     * Constructs a reply to a request with a string result.
     * @param result The response to the corresponding request.
     */
    public StringReply(String result) {
        // Null is accepted and returned unchanged.
        this.result = result;
    }

    /**
     * Gets the result of the corresponding request.
     * @return The response to the corresponding request.
     */
    public String getResult() {
        // This returns the string result.
        return result;
    }

}
