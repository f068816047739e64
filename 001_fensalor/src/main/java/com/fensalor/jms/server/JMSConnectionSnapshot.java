/*
 * Serializable record that pairs a connection's Uuid and JMX ObjectName with a snapshot string. It
 * has no setters, and getSnapshot, getName and toString all return that same string.
 */
package com.fensalor.jms.server;

import com.fensalor.util.Uuid;

import java.io.Serializable;

import javax.management.ObjectName;

public class JMSConnectionSnapshot implements Serializable {

    private static final long serialVersionUID = 533644535567899655L;

    private Uuid connId;
    
    private String snapshot;

    private ObjectName objectName;

    /**
     * Package-private, so only classes in this package can build a snapshot.
     */
    JMSConnectionSnapshot(Uuid connId, String snapshot, ObjectName objectName) {
        this.connId = connId;
        this.snapshot = snapshot;
        this.objectName = objectName;
    }

    public Uuid getConnId() {
        return connId;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public String getName() {
        return snapshot;
    }
    
    public ObjectName getObjectName() {
        return objectName;
    }

    public String toString() {
        return snapshot;
    }
}
