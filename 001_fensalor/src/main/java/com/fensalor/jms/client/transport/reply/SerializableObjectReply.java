package com.fensalor.jms.client.transport.reply;

import com.fensalor.jms.client.transport.Reply;

import java.io.Serializable;

/**
 * A reply response with an ojbect.
 */
public final class SerializableObjectReply implements Serializable, Reply {

    private static final long serialVersionUID = 1L;

    private final Serializable result;

    /**
     * Constructs a reply for a request with a object.
     * @param result The response to the corresponding request.
     */
    public SerializableObjectReply(Object result) {
    	if (result == null) {
    		// Null is allowed and is sent as an empty result.
    		this.result = null;
    	} else if (result instanceof Serializable) {
    		this.result = (Serializable)result;
    	} else {
    		// Non-serializable results are rejected here, before sending, rather than failing
    		// later during serialization.
    		throw new IllegalArgumentException("Result set to 'SerializableObjectReply' object must be the type of 'Serializable'");
    	}
    }

    /**
     * Gets the result of the corresponding request.
     * @return The response to the corresponding request.
     */
    public Object getResult() {
        return result;
    }

}
