/*
 * Serializable holder of a single int reference number.
 */
package com.fensalor.mq.remote.rpc;

import java.io.Serializable;

class LocalRef
    implements Serializable
{
    private static final long serialVersionUID = -6289226660052089069L;

    public final int ref;

    public LocalRef(int ref) {
        this.ref = ref;
    }
}
