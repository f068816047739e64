/*
 * Contract for building a destination object from a DestinationRef.
 */
package com.fensalor.mq.server;

import com.fensalor.mq.queue.DestinationRef;

public interface DestinationFactory {
    public Object createDestination(DestinationRef destinationRef);
}
