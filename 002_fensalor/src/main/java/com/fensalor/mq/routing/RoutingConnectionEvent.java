/*
 * Immutable value describing a routing connection between a source and a destination router, with
 * a host and port for each end. The six-argument constructor leaves connected false, and the
 * seven-argument one sets it explicitly. Every field is final and is set once in the constructor,
 * and the event is the argument given to RoutingConnectionEventListener.
 */
package com.fensalor.mq.routing;

import java.io.Serializable;

public class RoutingConnectionEvent implements Serializable {
    private static final long serialVersionUID = 740509339471242696L;
    private final String localHost;
    private final int localPort;
    private final String source;
    private final String destination;
    private final String remoteHost;
    private final int remotePort;
    private final boolean connected;

    public RoutingConnectionEvent(String source, String localHost, int localPort, String destination, String remoteHost, int remotePort) {
        // Delegates to the full constructor with connected set to false.
        this(source, localHost, localPort, destination, remoteHost, remotePort, false);
    }

    public RoutingConnectionEvent(String source, String localHost, int localPort, String destination, String remoteHost, int remotePort, boolean connected) {
        this.source = source;
        this.localHost = localHost;
        this.localPort = localPort;
        this.destination = destination;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.connected = connected;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public String getLocalHost() {
        return localHost;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }
}
