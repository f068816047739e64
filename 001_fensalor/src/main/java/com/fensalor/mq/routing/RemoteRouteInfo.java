/*
 * Immutable, serializable value holding a remote router's name, address and port, fixed in the
 * constructor and read through getters.
 */
package com.fensalor.mq.routing;

import java.io.Serializable;

/**
 * RemoteRouteInfo describes a remote routing server.
 *
 */
public class RemoteRouteInfo implements Serializable {
    
    private static final long serialVersionUID = -4834712058064078015L;
    
    private final String routeName;
    private final int port;
    private final String address;
    
    /**
     * Arguments come in name, address, port order, unlike the field declarations.
     */
    public RemoteRouteInfo(String routeName, String address, int port) {
        this.routeName = routeName;
        this.address = address;
        this.port = port;
    }
    
    public String getRouteName() {
        return this.routeName;
    }

    public String getAddress() {
        return this.address;
    }

    public int getPort() {
        return this.port;
    }

}
