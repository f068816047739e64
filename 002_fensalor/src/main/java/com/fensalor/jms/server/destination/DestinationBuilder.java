/*
 * Creates the server-side destination for a descriptor; the builders shown return null for
 * descriptor types they do not handle.
 */
package com.fensalor.jms.server.destination;

import com.fensalor.jms.destination.DestinationImpl;

public interface DestinationBuilder {
    public JMSDestination build(DestinationImpl d, DestinationContext ctx) throws Exception;
}
