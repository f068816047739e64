/*
 * Serializable cluster member entry pairing a destination reference with a fixed priority and
 * weight, plus a package-private countdown: remain() decrements it and reset() refills it from the
 * weight.
 */
package com.fensalor.mq.cluster;

import com.fensalor.mq.queue.DestinationRef;

import java.io.Serializable;

public final class ClusterInfo implements Serializable {
	private static final long   serialVersionUID = -7457680039247129586L;
    private final int           priority ;
    private final int           weight ;
    private final DestinationRef     ref ;
    /**
     * Transient, so a deserialized instance holds 0 here until reset() runs, because
     * deserialization skips the constructor.
     */
    private transient int       remain ;
    
    ClusterInfo (DestinationRef ref, int priority, int weight) {
        this.priority = priority ;
        this.weight   = weight ;
        this.ref      = ref ;
        remain        = weight ;
    }

    public int getPriority () {
        return priority ;
    }

    public int  getWeight () { return weight ; }

    public String getRouterName () { return ref.getRouterName () ; }

    public String getLocalName () { return ref.getLocalName () ; }

    public DestinationRef getDestinationRef () { return ref ; }

    /**
     * reset remain to weight;
     */
    void reset () {
        remain = weight ;
    }

    int remain () {
        // Pre-decrements: with weight 3, successive calls return 2, 1, 0, then -1; nothing stops
        // it going negative.
        return --remain ;
    }

    public String toString () {
        return String.format ("%s [ priority = %d , weigth = %d , remain = %d]",
                              ref.getName (), priority, weight, remain) ;
    }
}
