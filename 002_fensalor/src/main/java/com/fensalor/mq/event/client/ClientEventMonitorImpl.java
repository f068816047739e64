/*
 * Reports client lifecycle events as messages. Each fire method checks its own switch. When the
 * switch is on, it builds a small property map and hands it, with the configured destination, to
 * MessageUtils.sendClientEventMessage. All switches start off and the destination starts null, so
 * nothing is sent until setters enable them. Send failures are swallowed and show up only in debug
 * logging, so reporting never breaks the caller that fired the event.
 */
package com.fensalor.mq.event.client;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.util.MessageUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class ClientEventMonitorImpl implements ClientEventMonitor {
    private final MQServer server;
    /**
     * The logger is named after the interface, so logging settings for ClientEventMonitor also
     * govern this class.
     */
    private final Logger log = Logger.getLogger(ClientEventMonitor.class.getName());

    /**
     * All four switches default to false.
     */
    private boolean connect;
    private boolean disconnet;
    private boolean sessionCreate;
    private boolean sessionClose;
    private String eventDest;

    public ClientEventMonitorImpl(MQServer server) {
        this.server = server;
    }

    @Override
    public String getEventDest() {
        return eventDest;
    }

    @Override
    public void setEventDest(String eventDest) {
        this.eventDest = eventDest;
    }

    @Override
    public boolean isOnConnect() {
        return connect;
    }

    @Override
    public void setOnConnect(boolean connect) {
        this.connect = connect;
    }

    @Override
    public boolean isOnDisconnet() {
        return disconnet;
    }

    @Override
    public void setOnDisconnet(boolean disconnet) {
        this.disconnet = disconnet;
    }

    @Override
    public boolean isOnSessionCreate() {
        return sessionCreate;
    }

    @Override
    public void setOnSessionCreate(boolean sessionCreate) {
        this.sessionCreate = sessionCreate;
    }

    @Override
    public boolean isOnSessionClose() {
        return sessionClose;
    }

    @Override
    public void setOnSessionClose(boolean sessionClose) {
        this.sessionClose = sessionClose;
    }

    public void fireConnect(String connectionId, String snapshot) {
        if (this.connect) {
            // A new map is built on each call, and the connection id and snapshot are sent under
            // the keys ConnectionId and ConnectionSnapshot.
            Map<String, Serializable> props = new HashMap<String, Serializable>();
            props.put("ConnectionId", connectionId);
            props.put("ConnectionSnapshot", snapshot);
            try {
                // Every event passes 2 as the second argument; the third argument tells the kinds
                // apart: 5 for connect, 6 for disconnect, 7 for session create and 8 for session
                // close.
                MessageUtils.sendClientEventMessage(server, 2, 5, eventDest, props);
            } catch (Exception e) {
                // The isLoggable guard avoids building the message string when debug logging is
                // off.
                if (log.isLoggable(Level2.DEBUG)) {
                    log.debug("Faild to send connect event to " + eventDest, e);
                }
            }
        }
    }

    public void fireDisConnect(String connectionId, String snapshot) {
        if (this.disconnet) {
            Map<String, Serializable> props = new HashMap<String, Serializable>();
            props.put("ConnectionId", connectionId);
            props.put("ConnectionSnapshot", snapshot);
            try {
                MessageUtils.sendClientEventMessage(server, 2, 6, eventDest, props);
            } catch (Exception e) {
                if (log.isLoggable(Level2.DEBUG)) {
                    log.debug("Faild to send disconnect event to " + eventDest, e);
                }
            }
        }
    }

    public void fireSessionClose(String connectionId, int sessionId) {
        if (this.sessionClose) {
            Map<String, Serializable> props = new HashMap<String, Serializable>();
            props.put("ConnectionId", connectionId);
            // The int session id is autoboxed to Integer, which satisfies the map's Serializable
            // value type.
            props.put("SessionId", sessionId);
            try {
                MessageUtils.sendClientEventMessage(server, 2, 8, eventDest, props);
            } catch (Exception e) {
                if (log.isLoggable(Level2.DEBUG)) {
                    log.debug("Faild to send session-close event to " + eventDest, e);
                }
            }
        }
    }

    public void fireSessionCreate(String connectionId, int sessionId) {
        if (this.sessionCreate) {
            Map<String, Serializable> props = new HashMap<String, Serializable>();
            props.put("ConnectionId", connectionId);
            props.put("SessionId", sessionId);
            try {
                MessageUtils.sendClientEventMessage(server, 2, 7, eventDest, props);
            } catch (Exception e) {
                if (log.isLoggable(Level2.DEBUG)) {
                    log.debug("Faild to send session-create event to " + eventDest, e);
                }
            }
        }
    }

    @Override
    public void stop() {
        // Only the switches are cleared; eventDest is kept, so turning a switch back on sends to
        // the same destination again.
        connect = false;
        disconnet = false;
        sessionClose = false;
        sessionCreate = false;
    }
}
