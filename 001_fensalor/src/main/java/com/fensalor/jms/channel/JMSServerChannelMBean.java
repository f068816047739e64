package com.fensalor.jms.channel;

import com.fensalor.jms.server.JMSConnectionSnapshot;
import com.fensalor.mq.manager.MQManagedObjectMBean;
import com.fensalor.util.Uuid;

import java.util.List;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Management interface of one server channel: its connections, limit, message and byte counters,
 * and monitoring flag.
 */
public interface JMSServerChannelMBean extends MQManagedObjectMBean {

    public void setName(String name);

    public String getName();

    /**
     * Returns the current number of client connections to this server channel.
     */
    public int getConnectionCount();

    /**
     * Returns the maximum number of connections that can be connected to this
     * server channel.
     * 
     * @see #setConnectionLimit(int limit)
     */
    public int getConnectionLimit();

    /**
     * Sets the maximum number of connections that can be connected to this
     * server channel.
     * 
     * @param limit
     *                the new connection limit.
     */
    public void setConnectionLimit(int limit);

    public boolean closeConnection(Uuid id) throws Exception;

    public long getInMessageCount();

    public long resetInMessageCount();

    public long getOutMessageCount();

    public long resetOutMessageCount();

    public long getInByteCount();

    public long resetInByteCount();

    public long getOutByteCount();

    public long resetOutByteCount();

    public void reset();

    public String getProtocolHeader();

    /**
     * Typed state. The private ChannelState constructor allows only STARTED or STOPED.
     */
    public ChannelState state();

    public String getChannelState();

    public boolean isMonitor();

    public void setMonitor(boolean monitor);

    public boolean removeConnection(Uuid connectionID);

    /**
     * Connections are keyed by Uuid. getConnection maps such an id to the connection's management
     * ObjectName.
     */
    public Set<Uuid> getConnections();

    public ObjectName getConnection(Uuid id);

    /**
     * Snapshots are serializable, so remote management clients can receive them.
     */
    public List<JMSConnectionSnapshot> getConnSnapshots();

}
