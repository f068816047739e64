/*
 * Wraps the owning connection so that destinations can read its connection id and user principal
 * for permission checks and message stamping.
 */
package com.fensalor.jms.server.destination;

import com.fensalor.jms.server.JMSConnection;
import com.fensalor.util.Uuid;

import java.security.Principal;

/**
 * 提供目的地所属连接的相关信息
 */
public class DestinationContext {
    private JMSConnection conn;

    public DestinationContext(JMSConnection conn) {
        this.conn = conn;
    }

    public Uuid getConnectionId() {
        return conn.getConnectionId();
    }

    public Principal getPrincipalUser() {
        return conn.getUserPrincipal();
    }

    public JMSConnection getConnection() {
        return this.conn;
    }
}
