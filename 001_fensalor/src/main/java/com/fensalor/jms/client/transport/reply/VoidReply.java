package com.fensalor.jms.client.transport.reply;

import com.fensalor.jms.client.transport.Reply;

import java.io.Serializable;

/**
 * A reply response with null,never mind what request.
 */
public final class VoidReply implements Reply, Serializable {

    /**
     * This reply carries no data; it only signals completion.
     */
    private static final long serialVersionUID = 1L;

}
