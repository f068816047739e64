package com.fensalor.jms.client.transport.reply;

import com.fensalor.jms.client.transport.Reply;
import com.fensalor.util.Uuid;

import java.io.Serializable;

/**
 * A reply message with a <code>Uuid</code> result. 
 */
public final class UuidReply implements Reply, Serializable {

    private static final long serialVersionUID = 1L;

    /** Exchanged identifier. */
    private final Uuid result;

    /**
     * Constructs a reply to a request with a <code>Uuid</code> result.
     * @param result The response to the corresponding request.
     */
    public UuidReply(Uuid result) {
        // Null is accepted and returned unchanged.
        this.result = result;
    }

    /**
     * Gets the result of the corresponding request.
     * @return The response to the corresponding request.
     */
    public Uuid getResult() {
        // This returns the Uuid result.
        return result;
    }

}
