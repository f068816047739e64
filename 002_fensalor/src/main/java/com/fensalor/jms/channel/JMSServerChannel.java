/*
 * Accepts client sockets for one named JMS channel and turns each into a JMSConnection with a
 * managed MBean wrapper. handleConnection checks that the channel is started and tunes the socket.
 * It then builds the connection with the static destination builder chain, and createConnection
 * starts the wrapper, stores it in mxConns and registers it with the MBean server. Finally the
 * connection is added to the base channel and opened on the server's reader thread.
 * removeConnection also calls remove on the wrapper, while justRemoveManagedConnection only drops
 * the entries; stopService removes the matching JMSConnection MBeans through the container and
 * then clears the map.
 */
package com.fensalor.jms.channel;

import com.fensalor.jms.server.JMSConnection;
import com.fensalor.jms.server.JMSConnectionSnapshot;
import com.fensalor.jms.server.ManagedJMSConnection;
import com.fensalor.jms.server.destination.DestinationBuilder;
import com.fensalor.jms.server.destination.DestinationBuilderChain;
import com.fensalor.jms.server.destination.DestinationQueueBuilder;
import com.fensalor.jms.server.destination.DestinationTopicBuilder;
import com.fensalor.mq.channel.AbstractChannel;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.transport.AbstractConnection;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.util.Uuid;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JMSServerChannel extends AbstractChannel implements JMSServerChannelMBean {
    /**
     * Only the prefix goes to the base constructor; init appends the channel name, so channel
     * "default" ends up with header "jms?default".
     */
    private static final String PROTOCOL_HEADER_PREFIX = "jms?";

    private final MQServer server;
    private ObjectName objectName;
    /**
     * Keyed by connection id. A concurrent map because handleConnection is synchronized but
     * removal and snapshot reads are not.
     */
    private Map<Uuid, ManagedJMSConnection> mxConns;
    /**
     * Static, so the same chain object is handed to every connection of every channel;
     * registerDestinationBuilder adds to this shared chain.
     */
    private static final DestinationBuilderChain builders = new DestinationBuilderChain();

    @Override
    public ObjectName getObjectName(MBeanServer server, ObjectName name) {
        // Built lazily from the channel name and cached; both arguments are ignored.
        if (objectName == null) {
            objectName = MBeanUtils.createObjectName(MQType.Channel, getName());
        }
        return objectName;
    }

    public JMSServerChannel() {
        this("default");
    }

    static {
        builders.registerBuilder(DestinationQueueBuilder.getInstance());
        builders.registerBuilder(DestinationTopicBuilder.getInstance());
    }

    public JMSServerChannel(String channelName) {
        super(MQType.Channel.toString(), channelName, PROTOCOL_HEADER_PREFIX);
        this.server = MQServer.getInstance();
        this.mxConns = new ConcurrentHashMap<Uuid, ManagedJMSConnection>();
    }

    @Override
    public synchronized void init() throws Exception {
        // Assigned before super.init() so the full header is already in place when base
        // initialisation runs.
        super.protocolHeader = PROTOCOL_HEADER_PREFIX + getName();
        super.init();
    }

    @Override
    protected void startService() throws Exception {
        registerProtocolHandle();
    }

    @Override
    protected void stopService() throws Exception {
        // The base stop runs first, and only then are the per-connection MBeans of this channel
        // removed and the map emptied.
        super.stopService();
        Set<ObjectName> names = MBeanUtils.queryObjectName(MQType.JMSConnection, getName(), null, getMBeanServer());
        getMQMicroContainer().invoke(names, "remove", new Object[] {}, new String[] {});
        mxConns.clear();
    }

    public ObjectName createConnection(AbstractConnection<?, ?> conn) throws Exception {
        if (!(conn instanceof JMSConnection))
            throw new Exception("connection is not a JMSConnection:" + conn);
        JMSConnection jmsConn = (JMSConnection) conn;
        ManagedJMSConnection mxConn = new ManagedJMSConnection(jmsConn, this);
        mxConn.start();
        mxConns.put(jmsConn.getConnectionId(), mxConn);
        return getMBeanServer().registerMBean(mxConn, null).getObjectName();
    }

    public boolean justRemoveManagedConnection(Uuid connId) {
        boolean result = super.removeConnection(connId);
        // super.removeConnection is always called first, so the base entry is dropped even when no
        // managed entry exists; true only if both existed.
        return mxConns.remove(connId) != null && result;
    }
    
    public boolean removeConnection(Uuid connId) {
        boolean result = super.removeConnection(connId);
        ManagedJMSConnection mxConn = mxConns.remove(connId);
        if (mxConn != null) {
            try {
                // A failure here is logged and swallowed, so the call still reports success if
                // both entries were present.
                mxConn.remove();
            } catch (Exception e) {
                log.error("fail to remove ManagedJMSConnection", e);
            }
        }
        return result && mxConn != null;
    }

    public synchronized void handleConnection(String header, Socket socket) throws IOException {
        assert this.getProtocolHeader().equals(header);

        String errorMsg = null;
        // Any state other than STARTED rejects the socket: the error is logged and the socket
        // closed without creating a connection.
        if (!state().equals(ChannelState.STARTED))
            errorMsg = "The state of channel " + this.getName() + " is not started.";

        if (errorMsg != null) {
            log.error(errorMsg);
            IOUtils.closeIO(socket);
            return;
        }

        try {
            // Option failures are ignored; a timeout of 0 means reads block with no timeout.
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(0);
        } catch (Exception e) {
        }

        try {
            JMSConnection newConn = new JMSConnection(this.server, this);
            InetAddress addr = socket.getInetAddress();
            newConn.setAddress(addr);
            newConn.setSnapshot(addr.toString() + ":" + socket.getPort());
            newConn.setDestinationBuilder(builders);

            createConnection(newConn);
            addConnection(newConn);

            // Opened last, so the connection is already tracked by mxConns and the base channel
            // before it starts reading.
            newConn.open(socket, this.server.getReaderThread());
        } catch (Exception e) {
            log.error("Could not create connection", e);
            try {
                socket.close();
            } catch (Exception ee) {
            }
        }
    }
    
    public static void registerDestinationBuilder(DestinationBuilder builder) {
        builders.registerBuilder(builder);
    }

    public ObjectName getConnection(Uuid connId) {
        ManagedJMSConnection mxConn = mxConns.get(connId);
        return mxConn != null ? mxConn.getObjectName() : null;
    }

    public List<JMSConnectionSnapshot> getConnSnapshots() {
        // A fresh list on each call, filled from the managed wrappers current at that moment.
        List<JMSConnectionSnapshot> list = new LinkedList<JMSConnectionSnapshot>();
        for (ManagedJMSConnection conn : mxConns.values())
            list.add(conn.getSnapshot());
        return list;
    }

    public String getChannelState() {
        return state().toString();
    }
}
