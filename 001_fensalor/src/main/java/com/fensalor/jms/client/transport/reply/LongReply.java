package com.fensalor.jms.client.transport.reply;

import com.fensalor.jms.client.transport.Reply;

import java.io.Serializable;

/**
 * A reply response with a long result.
 */
public final class LongReply implements Reply, Serializable {

    private static final long serialVersionUID = 1L;

    private final long result;

    /**
     * Constructs a reply for a request with a long result.
     * @param result The response to the corresponding request.
     */
    public LongReply(long result) {
        // The primitive value is stored directly and sent as is.
        this.result = result;
    }

    /**
     * Gets the result of the corresponding request.
     * @return The response to the corresponding request.
     */
    public long getResult() {
        // This returns the long result.
        return result;
    }

}
