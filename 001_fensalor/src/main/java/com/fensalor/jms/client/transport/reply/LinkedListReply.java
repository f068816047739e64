package com.fensalor.jms.client.transport.reply;

import com.fensalor.jms.client.transport.Reply;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * A reply message with a <code>LinkedList</code> result. 
 */
public final class LinkedListReply<E> implements Reply, Serializable {

    private static final long serialVersionUID = 1L;

    /** Exchanging data list. */
    private final LinkedList<E> results;

    /**
     * Constructs a reply to a request with a <code>LinkedList</code> result.
     * @param list The response to the corresponding request.
     */
    public LinkedListReply(List<E> list) {
    	assert list != null;
    	// The elements are copied into a new LinkedList, so the reply does not follow later
    	// changes to the caller's list.
    	this.results = new LinkedList<E>();
    	for (E o : list) {
    		this.results.add(o);
    	}
    }

    /**
     * Gets the result of the corresponding request.
     * @return The response to the corresponding request.
     */
    public LinkedList<E> getResults() {
        // The internal list is returned directly, so callers can modify it.
        return results;
    }

}
