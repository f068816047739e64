/*
 * Contract for reporting client connection and session lifecycle events to one destination, with a
 * separate on/off switch for each of the four event kinds.
 */
package com.fensalor.mq.event.client;

public interface ClientEventMonitor {
    void fireConnect(String connectionId, String snapshot);

    void fireDisConnect(String connectionId, String snapshot);

    void fireSessionCreate(String connectionId, int sessionId);

    void fireSessionClose(String connectionId, int sessionId);

    String getEventDest();

    void setEventDest(String eventDest);

    boolean isOnConnect();

    void setOnConnect(boolean onConnect);

    boolean isOnDisconnet();

    void setOnDisconnet(boolean onDisconnect);

    boolean isOnSessionCreate();

    void setOnSessionCreate(boolean onSessionCreate);

    boolean isOnSessionClose();

    void setOnSessionClose(boolean onSessionClose);

    /**
     * In ClientEventMonitorImpl this turns off all four switches and leaves the destination
     * unchanged.
     */
    void stop();
}
