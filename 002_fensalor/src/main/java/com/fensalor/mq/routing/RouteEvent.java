/*
 * Event carrying the destination name of a route that was added or removed, together with its
 * source.
 */
package com.fensalor.mq.routing;

import java.util.EventObject;

public class RouteEvent extends EventObject {
    private static final long serialVersionUID = 4320708120581124207L;

    private final String destination;

    public RouteEvent(Object source, String destination) {
        super(source);
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }
}
