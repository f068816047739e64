package com.fensalor.jms.client.transport.reply;

import com.fensalor.jms.client.transport.Reply;

import java.io.Serializable;
import java.util.HashSet;

/**
 * A reply message with a <code>HashSet</code> result.
 */
public final class HashSetReply<E> implements Reply, Serializable {

    private static final long serialVersionUID = 1L;

    /** Exchanging data set. */
    private final HashSet<E> results;

    /**
     * Constructs a reply to a request with a <code>HashSet</code> result.
     * @param results The response to the corresponding request.
     */
    public HashSetReply(HashSet<E> results) {
    	 // The null check runs only when assertions are enabled.
    	 assert results != null;
        // The caller's set is stored by reference, so later changes to it show in the reply.
        this.results = results;
    }

    /**
     * Gets the result of the corresponding request.
     * @return The response to the corresponding request.
     */
    public HashSet<E> getResults() {
        return results;
    }

}
