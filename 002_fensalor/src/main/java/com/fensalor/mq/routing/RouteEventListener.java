/*
 * Receives notice of a route being added or removed.
 */
package com.fensalor.mq.routing;

import java.util.EventListener;

public interface RouteEventListener extends EventListener {
    public void routeAdded(RouteEvent e);

    public void routeRemoved(RouteEvent e);
}
