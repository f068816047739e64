/*
 * Exposes one JMSConnection as a management object registered under an ObjectName built from its
 * channel's name and the connection ID. Most attributes are read live from the connection on each
 * call. The snapshot is built once in the constructor from the connection's own snapshot. Removal
 * stops the object, detaches the connection from its channel and unregisters the MBean, in that
 * order.
 */
package com.fensalor.jms.server;

import com.fensalor.jms.channel.JMSServerChannel;
import com.fensalor.mq.manager.MQRemovableObject;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ManagedJMSConnection extends MQRemovableObject implements ManagedJMSConnectionMBean {

    private final JMSConnection connection;
    private JMSServerChannel channel;
    /**
     * Created once in the constructor and returned as the same object on every call.
     */
    private JMSConnectionSnapshot snapshot;
    
    public ManagedJMSConnection(JMSConnection connection, JMSServerChannel channel) {
        super(MQType.JMSConnection.toString(), ManagedJMSConnection.class.getName());    
        this.connection = connection;
        // The connection ID's string form is used both as this object's name and in its
        // ObjectName.
        this.name = this.connection.getConnectionId().toString();
        this.channel = channel;
        // Built from the channel's name, so getParent can point to the channel this connection
        // belongs to.
        this.objectName = MBeanUtils.createObjectName(MQType.JMSConnection, channel.getName(), name);
        snapshot = new JMSConnectionSnapshot(this.connection.getConnectionId(), connection.getSnapshot(), objectName);
    }

    protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
        // always use the name built in the constructor
        return objectName;
    }

    public String getName() {
        return name;
    }

    public synchronized void start() throws Exception {
        startTime = System.currentTimeMillis();
        state = 0;
        state = 1;
    }

    public synchronized void stop() {
        state = 3;
    }

    public ObjectName getParent() {
        return channel.getObjectName();
    }

    public String getInetAddress() {
        return connection.getAddress().toString();
    }

    public String getStateString() {
        // Reports the connection's closed flag, not the state field set by start and stop.
        return getRunningState();
    }

    public int getSessionCount() {
        return connection.getSessionCount();
    }

    public int getMessageCount() {
        return connection.getMessageCount();
    }

    public int getMessageReceivedCount() {
        return connection.getMessageReceivedCount();
    }

    public int getMessageSendedCount() {
        return connection.getMessageSendedCount();
    }

    public String getRunningState() {
        return connection.isClosed()?"CLOSED":"OPENED";
    }

    public boolean getAuthenticated() {
        return connection.isAuthenticated();
    }

    public String getClientId() {
        return connection.getClientId();
    }

    public String getConnectionId() {
        return connection.getConnectionId().toString();
    }

    public boolean getStarted(){
        return connection.isStarted();
    }

    /**
     * Stops first, then removes the connection from the channel's managed set, then unregisters
     * this MBean if present; any exception is thrown back to the caller.
     */
    public synchronized void remove() throws Exception {
        try {
            stop();
            channel.justRemoveManagedConnection(this.connection.getConnectionId());
            getMQMicroContainer().unregisterMBeanIfPresent(objectName);
        } catch(Exception e) {
            throw e;
        }
    }
    
    public JMSConnectionSnapshot getSnapshot() {
        return snapshot;
    }

    public String getSnapshotString() {
        return snapshot.toString();
    }

}
