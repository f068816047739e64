/*
 * Callback pair that receives a RoutingConnectionEvent when a routing connection is added or
 * removed.
 */
package com.fensalor.mq.routing;

import java.util.EventListener;

public interface RoutingConnectionEventListener extends EventListener {
    public void routingConnectionAdded(RoutingConnectionEvent event);
    public void routingConnectionRemoved(RoutingConnectionEvent event);
}
