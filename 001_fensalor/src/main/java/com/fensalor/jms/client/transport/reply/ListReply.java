package com.fensalor.jms.client.transport.reply;

import com.fensalor.jms.client.transport.Reply;

import java.io.Serializable;
import java.util.List;

/**
 * A reply message with a<code>List</code> result.
 */
public final class ListReply<E> implements Reply, Serializable {

    private static final long serialVersionUID = 1L;

    /** Exchanging data list. */
    private final List<E> results;

    /**
     * Constructs a reply to a request with a <code>List</code> result.
     * @param results The response to the corresponding request.
     */
    public ListReply(List<E> results) {
    	 // The null check runs only when assertions are enabled.
    	 assert results != null;
        // The list is stored by reference, and serializing it requires a Serializable List
        // implementation.
        this.results = results;
    }

    /**
     * Gets the result of the corresponding request.
     * @return The response to the corresponding request.
     */
    public List<E> getResults() {
        return results;
    }

}
