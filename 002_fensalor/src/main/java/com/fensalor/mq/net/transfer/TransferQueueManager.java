/*
 * Sets up message transfer channels between this server and remote routers in both directions. For
 * outgoing traffic it keeps message sources by name. When a network connection arrives or a source
 * is registered, it opens a channel from each matching source over that connection and attaches a
 * dispatcher to it. For incoming traffic, acceptChannel handles channels that use the sender
 * protocol: it resolves the named local queue or topic and attaches an accepter to the connection.
 * One lock serializes activator changes, source registration and per-source connecting, while
 * sourceQ is a concurrent map so it can be iterated without that lock.
 */
package com.fensalor.mq.net.transfer;

import com.fensalor.logging.Logger;
import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.net.conn.NetConnection;
import com.fensalor.mq.net.conn.NetConnectionManager;
import com.fensalor.mq.net.linker.LinkActivator;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.LocalQueueManager;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.RemoteQueueManager;
import com.fensalor.mq.remote.ChannelConnection;
import com.fensalor.mq.remote.IChannelProcessor;
import com.fensalor.mq.remote.RemoteChannel;
import com.fensalor.mq.remote.transfer.IMQMessageTarget;
import com.fensalor.mq.remote.transfer.MQMessageReceiverAccepter;
import com.fensalor.mq.remote.transfer.MQMessageSender;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.topic.TopicBroker;
import com.fensalor.mq.topic.TopicManager;
import com.fensalor.mq.util.ex.MQIOException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TransferQueueManager extends MQMessageReceiverAccepter {
    private final Logger log = Logger.getLogger("AMQ.TransferQueueManager");
    private final Lock lock = new ReentrantLock();
    /**
     * A plain HashMap, so every read and write of it goes through lock.
     */
    private final Map<String,LinkActivator> linkActivators;
    /**
     * Sources are keyed by name and read without the lock in findMQMessageSourceBindingTo and
     * connect(NetConnection).
     */
    private final ConcurrentMap<String, MQMessageSource> sourceQ;
    private final MQServer server;
    private final LocalQueueManager lQMgr;
    private final RemoteQueueManager rQMgr;
    private final TopicManager topicMgr;
    private NetConnectionManager netConnMgr;

    public TransferQueueManager(MQServer server) {
        linkActivators = new HashMap<String,LinkActivator>();
        sourceQ = new ConcurrentHashMap<String,MQMessageSource>();
        this.server = server;
        lQMgr = server.getLocalQueueManager();
        rQMgr = server.getRemoteQueueManager();
        topicMgr = server.getTopicManager();
        netConnMgr = new NetConnectionManager(server);
    }

    public void registerLinkActivator(LinkActivator la) {
        lock.lock();
        try {
            linkActivators.put(la.getName(), la);
            if ( la.getIdleTimeout() > 0) {
            }
        }finally {
            lock.unlock();
        }
    }
    public void unregisterLinkActivator(LinkActivator la) {
        lock.lock();
        try {
            // activators are keyed by name
            if ( la!=null)
                linkActivators.remove(la.getName());
        }finally {
            lock.unlock();
        }
    }

    /**
     * A linear scan that calls equals on bindingName, so it must be non-null; it returns a new
     * list, which is empty when no source matches.
     */
    public Collection<MQMessageSource> findMQMessageSourceBindingTo(String bindingName) {
        List<MQMessageSource> sources = new ArrayList<MQMessageSource>();
        for ( MQMessageSource ss : sourceQ.values()) {
            if ( bindingName.equals(ss.getBindingName()))
                sources.add(ss);
        }
        return sources;
    }

    /**
     * A source whose name is already registered is ignored, and no channel is attempted for it.
     * When connect is true, the source is connected over the last connection of its binding.
     */
    public void registerMQMessageSource(MQMessageSource source, boolean connect) {
        lock.lock();
        try {
            String sourceN = source.getName();
            // The check and the put share the lock, so two registrations under the same name
            // cannot both pass.
            if ( !sourceQ.containsKey(sourceN)) {
                String bindingName = source.getBindingName();
                sourceQ.put(sourceN,source);
                if ( connect) {
                    NetConnection nc = netConnMgr.getNetConnection(bindingName);
                    // With no connection for the binding yet, the source stays registered but
                    // unconnected until connect(NetConnection) is called for that binding.
                    if ( nc!=null)
                        connect(nc,source);
                }
            }
        }finally {
            lock.unlock();
        }
    }
    public void unregisterMQMessageSource(String sourceN) {
        lock.lock();
        try {
            // Removing an unknown name does nothing; a known source's open channel is closed after
            // removal.
            MQMessageSource ss = sourceQ.remove(sourceN);
            if ( ss!=null) { // close remote channel if exist
                RemoteChannel remoteChannel = ss.getRemoteChannel();
                if ( remoteChannel!=null)
                    remoteChannel.close();
            }
        }finally {
            lock.unlock();
        }
    }
    public void connect(NetConnection conn) {
        // A null or closed connection is ignored; otherwise it is registered before the loop, so
        // sources registered later can find it by binding name.
        if ( conn==null || conn.isClosed())
            return;
        netConnMgr.registerNetConnection(conn);
        // The loop itself holds no lock; each connect(conn, s) call takes it and filters by
        // binding name and target router, so only matching sources get a channel.
        for ( MQMessageSource s : sourceQ.values()) {
            connect(conn,s);
        }
    }

    public void connect(NetConnection conn, MQMessageSource source) {
        lock.lock();
        try {
            RemoteChannel ch = source.getRemoteChannel(); // is channel open?
            // A source keeps at most one open channel: an open one makes this call a no-op, and a
            // closed one is replaced.
            if ( ch!=null && !ch.isClosed())
                return;
            if ( !conn.getName().equals(source.getBindingName()))
                return;
            String targetRouter = source.getTargetRouter();
            String conTarget = conn.getRemoteRouter();
            // The connection's remote router must equal the source's target router; a source
            // targeting router B over a binding whose remote router is C only logs the warning
            // below.
            if ( conTarget.equals(targetRouter)) {
                // The receiving side reads the "target" and "type" properties in
                // acceptRemoteSender to find the destination.
                Properties prop = new Properties();
                String sourceQName = source.getName();
                String targetQName = source.getTargetName();
                prop.setProperty("source",sourceQName);
                prop.setProperty("target",targetQName);
                prop.setProperty("type",source.getDestType().toString());
                // The checksum algorithm is copied from the connection before the dispatcher is
                // built, so messages on this channel use the connection's algorithm.
                source.setCheckSumAlg(conn.getCheckSumAlg());
                try {
                    MQMessageDispatcher dispatcher = new MQMessageDispatcher(source, conn);
                    RemoteChannel remoteChannel = conn.createChannel(dispatcher, prop);
                    remoteChannel.setPriority(source.getTransportPriority());
                    // Steps run in order: wait for the connection, publish the channel to the
                    // source, start the checker, then register the dispatcher. A failure at any
                    // step is logged and not rethrown, so callers never see it.
                    remoteChannel.waitForConnected();
                    source.setRemoteChannel(remoteChannel);
                    dispatcher.startChecker();
                    conn.addMQMessageProcesser(dispatcher);
                }catch(Exception ex) {
                    log.error(String.format("Failed to create channel from %s to %s:%s",
                                            sourceQName, targetRouter, targetQName),ex);
                }
            }else {
                log.warning(String.format("The remoteQ[%s] 's target router = %s,is conflict with the binding[%s] 's target router = %s.", source.getName(),targetRouter,conn.getName(),conTarget));
            }
        }finally {
            lock.unlock();
        }
    }

    protected IMQMessageTarget acceptRemoteSender(ChannelConnection channelConn,
                                                  Properties targetObjParam)
            throws IOException {
        String targetN = targetObjParam.getProperty("target");
        String sType = targetObjParam.getProperty("type");
        // The type property must name a DestType constant; findMessageTarget then chooses a queue
        // or a topic from it.
        DestType type = DestType.valueOf(sType);
        return findMessageTarget(targetN, type);
    }

    public IChannelProcessor acceptChannel(ChannelConnection channelConn,
                                           String protocol,
                                           Properties targetObjParam) throws IOException {
        // A null protocol or any other protocol returns null.
        if ( protocol!=null &&
             protocol.equals(MQMessageSender.PROTO_NAME)) {
            // A topic destination yields an MQMessageTargetTopic, a subclass, so this cast holds.
            MQMessageTargetQueue target = (MQMessageTargetQueue)acceptRemoteSender(channelConn, targetObjParam);
            if ( target==null)
                throw new IOException("target not available.");
            // The accepter is started and registered with the connection before it is returned.
            MQMessageAccepter acc = new MQMessageAccepter(target,(NetConnection)channelConn,targetObjParam);
            acc.startCheck();
            ((NetConnection)channelConn).addMQMessageProcesser(acc);
            return acc;
        }else {
            return null;
        }
    }
    private AbstractMQMessageTarget findMessageTarget(String targetN, DestType type)
            throws IOException {
        if ( type.equals(DestType.Queue)) {
            // The local queue manager is tried first, then the remote one, and both results are
            // cast to LocalQueue; a name found in neither raises an IOException.
            LocalQueue targetq = (LocalQueue)lQMgr.getMessageQueue(targetN);
            if ( targetq==null)
                targetq = (LocalQueue)rQMgr.getMessageQueue(targetN);
            if ( targetq==null) {
                throw new IOException("Failed to find the queue:"+targetN);
            }
            return new MQMessageTargetQueue(targetq);
        }else if (type.equals(DestType.Topic)) {

            TopicBroker tb = null;
            try {
                tb = topicMgr.getTopicBroker(targetN);
            }catch(MessageQueueException ex) {
                // A topic lookup failure is rethrown wrapped in an MQIOException naming the topic.
                throw new MQIOException("Failed to find the topic:"+targetN,ex);
            }
            return new MQMessageTargetTopic(tb);
        }else {
            throw new IOException("Unsupported dest type:"+type.toString());
        }
    }
}
