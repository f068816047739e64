/*
 * Runs one link between the local router and a named remote router, in either client or server
 * mode. In client mode, open performs the handshake and registers the link with the
 * RoutingManager; in server mode the same happens when a Handshake unit arrives. That unit arrives
 * through serviceRequest, which dispatches every incoming unit by its type code and then passes it
 * to sendReplyIfNeed. Once registered, the link carries route adds and removes, queue
 * advertisements, forwarded messages and confirmations, coordinator status queries and
 * routing-table exchanges. Route keys learned for this link are kept in routeInfoTable, and routes
 * waiting on the link are queued until doneRoute releases them.
 */
package com.fensalor.mq.routing;

import com.fensalor.logging.Level2;
import com.fensalor.mq.channel.Channel;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.routing.protocol.AddRoute;
import com.fensalor.mq.routing.protocol.AdvertiseQueue;
import com.fensalor.mq.routing.protocol.ConfirmMessage;
import com.fensalor.mq.routing.protocol.CoordinatorMessage;
import com.fensalor.mq.routing.protocol.ForwardMessage;
import com.fensalor.mq.routing.protocol.Handshake;
import com.fensalor.mq.routing.protocol.HandshakeFinished;
import com.fensalor.mq.routing.protocol.RemoveRoute;
import com.fensalor.mq.routing.protocol.RoutingExchange;
import com.fensalor.mq.routing.protocol.UnadvertiseQueue;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.transaction.CoordinatorLog;
import com.fensalor.mq.transaction.CoordinatorLogger;
import com.fensalor.mq.transport.AbstractConnection;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.transport.ReaderThread;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.Utils;
import com.fensalor.util.Uuid;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.transaction.xa.Xid;

public class RoutingConnection extends AbstractConnection<MessageQueueException, Channel> implements Serializable {
    private static final long serialVersionUID = 5217716157175987110L;
    protected final transient MQServer server;
    protected final transient RoutingManager routingMgr;
    protected final transient Handshaker handshaker;
    protected final String passphrase;
    protected String routerName;
    /**
     * Maps route key to route and is guarded by synchronizing on the map itself; findRouteTable
     * parses its keys back into hops.
     */
    protected final Map<String, RouteInfoImpl> routeInfoTable;
    /**
     * Holds the routes waiting on this connection; requestingRoute is the first one to ask, and
     * both are guarded by the interestedRoutes lock.
     */
    protected final List<Route> interestedRoutes;
    protected transient Route requestingRoute;
    protected final RouteStatsImpl routeStats;
    private final RemoteReceiver receiver;
    private Uuid connectionId;
    private final boolean clientMode;
    private final String dirString;
    /**
     * These link options are passed to the client handshake and to every ForwardMessage; on the
     * server side they are taken from the peer's Handshake request.
     */
    private volatile boolean compress;
    private volatile int compressThreshlod;
    private volatile String checkSumAlg;
    
    RoutingConnection(RoutingManager routingMgr, String passphrase, boolean client, Channel channel) {
        super(channel);
        this.server = routingMgr.getServer();
        this.routingMgr = routingMgr;
        this.handshaker = new Handshaker(this, client,server.getSecureTransport()); 
        this.passphrase = passphrase;
        this.routeInfoTable = Utils.newMap();
        this.interestedRoutes = Utils.newList();
        this.requestingRoute = null;
        this.routeStats = new RouteStatsImpl();
        this.receiver = routingMgr.getRemoteReceiver();
        this.clientMode = client;
        // dirString is " to " for client links and " from " for accepted ones, so log lines show
        // which side opened the connection.
        this.dirString = client ? " to " : " from ";
        this.log = Logger.getLogger("fensalor.mq.routing." + (client ? "client" : "server"));
    }

    
    public boolean isCompress() {
        return compress;
    }


    public void setCompress(boolean compress) {
        this.compress = compress;
    }


    public int getCompressThreshlod() {
        return compressThreshlod;
    }


    public void setCompressThreshlod(int compressThreshlod) {
        this.compressThreshlod = compressThreshlod;
    }


    public String getCheckSumAlg() {
        return checkSumAlg;
    }


    public void setCheckSumAlg(String checkSumAlg) {
        this.checkSumAlg = checkSumAlg;
    }


    public boolean isClientMode() {
        return clientMode;
    }

    @Override
    public void open(Socket socket, ReaderThread thread) throws IOException, MessageQueueException { 
        super.open(socket, thread);
        // Only the client side starts the handshake here; the accepting side waits for a Handshake
        // unit in doHandshake.
        if (handshaker.isClientMode()) {
            String localRouter = routingMgr.getLocalRouter();
            String remoteRouter = handshaker.clientHandshake(localRouter, passphrase,
                    this.compress, this.compressThreshlod, this.checkSumAlg);
            // A peer that reports the local router's own name is rejected.
            if (localRouter.equals(remoteRouter)) {
                throw new MessageQueueException("Invalid routing connection");
            }
            handshaker.sendFinished();
            // sendFinished can leave the connection closed, so only a link that is still open
            // takes the remote name and is registered; a false return from addConnection raises
            // the duplicate error.
            if (!isClosed()) {
                this.routerName = remoteRouter;
                if (!routingMgr.addConnection(this)) {
                    throw new MessageQueueException("Duplicate routing connection");
                }
                log.info("Connection " + dirString + "remote router " + remoteRouter+ " established.");
            }
        }
    }

    public RoutingManager getRoutingManager() {
        return routingMgr;
    }

    protected ThreadPool getThreadPool() {
        return server.getThreadPool();
    }

    public String getRouterName() {
        return routerName;
    }
    
    public String getDestServerIP() {
       return this.handshaker.getDestServerIP();
    }
    
    public int getDestServerPort() {
        return this.handshaker.getDestServerPort();
    }

    public RouteStatsImpl getRouteStats() {
        return routeStats;
    }

    private void doHandshakeFinished(HandshakeFinished request) {
        // A failing finish step aborts the connection instead of leaving the error on the unit.
        try {
            handshaker.receiveFinished(request);
        } catch (Exception e) {
            abort(e);
        }
    }

    //---- Serializable version of client requests and server responses ----//
    public void writeProtocolUnit(DataByteArrayOutputStream os, ProtocolUnit request)
            throws IOException {
        handshaker.writeProtocolUnit(os, request);
    }

    public void readProtocolUnit(DataByteArrayInputStream is, ProtocolUnit request)
            throws IOException {
        handshaker.readProtocolUnit(is, request);
    }

    void addRouteInfo(RouteInfoImpl routeInfo) {
        synchronized (routeInfoTable) {
            // A route with the same key replaces the earlier entry.
            routeInfoTable.put(routeInfo.getKey(), routeInfo);
        }
    }

    boolean removeRouteInfo(String routeKey) {
        synchronized (routeInfoTable) {
            // Returns true only when a route under that key was present.
            return routeInfoTable.remove(routeKey) != null;
        }
    }

    public RouteInfoImpl[] getRouteInfos() {
        synchronized (routeInfoTable) {
            // Builds a snapshot array under the table lock, so later adds or removes don't change
            // it.
            RouteInfoImpl[] infos = new RouteInfoImpl[routeInfoTable.size()];
            routeInfoTable.values().toArray(infos);
            return infos;
        }
    }

    /**
     * Returns true only for the first caller, which becomes requestingRoute; later callers get
     * false and are queued until doneRoute. For example, if R1 then R2 ask, R1 gets true and R2 is
     * queued.
     */
    boolean addInterestedRoute(Route route) {
        synchronized (interestedRoutes) {
            if (requestingRoute != null) {
                interestedRoutes.add(route);
                return false;
            }
            requestingRoute = route;
            return true;
        }
    }

    void removedInterestedRoute(Route route) {
        synchronized (interestedRoutes) {
            interestedRoutes.remove(route);
        }
    }

    /**
     * Copies and clears the queue and resets requestingRoute under the lock, then calls
     * connectionReady on each queued route outside it, so a callback can call addInterestedRoute
     * again. The route that held requestingRoute is not in the queue and gets no callback here.
     */
    void doneRoute() {
        Route[] requestingRoutes;
        synchronized (interestedRoutes) {
            requestingRoutes = new Route[interestedRoutes.size()];
            interestedRoutes.toArray(requestingRoutes);
            interestedRoutes.clear();
            requestingRoute = null;
        }
        for (Route route : requestingRoutes) {
            route.connectionReady(this);
        }
    }

    //---- Request processing and dispatching ----//
    
    protected void serviceRequest(ProtocolUnit unit) {
        // A handler failure is stored on the unit rather than thrown, and sendReplyIfNeed still
        // runs, so it sees either the fields the handler filled in or the exception.
        try {
            handleOperation(unit);
        } catch (Exception e) {
            unit.setException(e);
        }
        sendReplyIfNeed(unit);
    }

    private void handleOperation(ProtocolUnit unit) throws Exception {
        // Each type code is paired with the unit class it is cast to; a mismatched pair fails the
        // cast, and serviceRequest stores that exception on the unit.
        switch (unit.getType()) {
        case 128:
            doHandshake((Handshake) unit);
            break;
        case 129:
            doHandshakeFinished((HandshakeFinished) unit);
            break;  
        case 130:
            doAddRoute((AddRoute) unit);
            break;
        case 131:
            doRemoveRoute((RemoveRoute) unit);
            break; 
        case 132:
            doAdvertiseQueue((AdvertiseQueue) unit);
            break; 
        case 133:
            doUnadvertiseQueue((UnadvertiseQueue) unit);
            break;          
        case 134:
            doForwardMessage((ForwardMessage) unit);
            break;
        case 137:
            doForwardConfirmMessage((ConfirmMessage) unit);
            break;
        case 144:
            doRequestCoordinatorStatus((CoordinatorMessage) unit);
            break;
        case 145:
            doRoutingExchange((RoutingExchange)unit);
            break;
        // these unit types need no handling here
        case 0:
        case 135:
        case 136:
            break;
        default:
            // Any other code becomes an error that serviceRequest records on the unit.
            throw new Exception("Unkown request type: " + unit.getClass().getName());
        }
    }

    private void doAddRoute(AddRoute request) throws Exception {
        routingMgr.addRouteInfo(request.getRouteInfo());
    }

    private void doRemoveRoute(RemoveRoute request) throws Exception {
        routingMgr.removeRouteInfo(request.getRouteInfo());
    }
    
    private void doAdvertiseQueue(AdvertiseQueue request) throws Exception {
        server.getClusterManager().advertiseQueue(request.getQueue(), request.getPriority(), request.getWeight());
    }

    private void doUnadvertiseQueue(UnadvertiseQueue request) throws Exception {
        server.getClusterManager().unadvertiseQueue(request.getQueue());
    }

    private void doRequestCoordinatorStatus(CoordinatorMessage request) {
        CoordinatorLogger tmLog = routingMgr.getServer().getTransactionLoggerProvider().getDefaultCoordinatorLogger();
        Xid xid = request.getXid();
        byte newStatue = request.getStatus();
        int count = tmLog.getCohortCountInDoubt(xid);
        // A COMMITED status records the commit with the in-doubt count less one, so a count of 3
        // passes 2. Otherwise the status becomes IN_DOUBT while the count is above zero, and
        // UNKNOW when it is zero or below.
        if (CoordinatorLog.Phase.COMMITED.id == newStatue) {
           tmLog.commitedInComplete(xid, count-1);
        } else if (count > 0) {
           request.setStatus(CoordinatorLog.Phase.IN_DOUBT.id);
        } else {
           request.setStatus(CoordinatorLog.Phase.UNKNOW.id);
        }
    }

    private void doHandshake(Handshake request) {
        // Only the accepting side may receive a Handshake; a client-mode connection aborts
        // instead.
        if (handshaker.isClientMode()) {
            abort(new Exception("Invalid handshake request"));
            return;
        }
        String localRouter = routingMgr.getLocalRouter();
        String remoteRouter = request.getClientRouter();
        if (localRouter.equals(remoteRouter)) {
            abort(new Exception("Invalid routing connection"));
            return;
        }
        // The local router name is written into the request, which serviceRequest then hands to
        // sendReplyIfNeed.
        request.setServerRouter(localRouter);
        this.routerName = remoteRouter;
        // The accepting side adopts the options the client sent, so its own forwards use the same
        // compression and checksum settings.
        this.compress = request.isCompress();
        this.compressThreshlod = request.getCompressThreshold();
        this.checkSumAlg = request.getCheckSumAlg();
        try {
            handshaker.serverHandshake(request, passphrase);
            handshaker.sendFinished();
        } catch (Exception e) {
            abort(e);
            return;
        }
        // This is the same check as in open: registration happens only if the finish step left the
        // link open.
        if (!isClosed()) {
            this.routerName = remoteRouter;
            boolean ok = routingMgr.addConnection(this);
            if (ok) {
                log.info("Connection " + dirString + "remote router " + remoteRouter + " established");
            } else {
                abort(new Exception("Duplicate routing connection"));
            }
        }
    }

    private void doForwardMessage(ForwardMessage request) throws Exception {
        request.setResult(receiver.forwardMessage(request.getMessage()));
    }

    private void doForwardConfirmMessage(ConfirmMessage request) throws Exception {
        request.setResult(receiver.confirmForwardMessage(request.getHandle()));
    }

    protected Exception convertTransportException(Throwable e) {
        // Exceptions pass through unchanged; other throwables, such as Errors, are wrapped in a
        // MessageQueueException that keeps the cause.
        if (e instanceof Exception)
            return (Exception) e;
        return new MessageQueueException(e.getMessage(), e);
    }

    public int forward(WireMessage message) throws MessageQueueException {
        ForwardMessage request = new ForwardMessage(message, this.compress, this.compressThreshlod, this.checkSumAlg);
        Serializable jmsReplyTo = message.getSystemProperty("JMSReplyTo");
        if (jmsReplyTo != null) {
            String dest = jmsReplyTo.toString();
            // A reply-to name without "@" is qualified with the local router, so "replyQ" becomes
            // "replyQ@R1" when the local router is R1.
            if (dest.indexOf("@") < 0) {
                message.setSystemProperty("JMSReplyTo", dest + "@" + routingMgr.getLocalRouter());
            }
        }
        request(request);
        // The result is read from the same request object after request returns.
        return request.getResult();
    }

    /**
     * Splits each route key into its hops and keeps a route containing the destination. When sdf
     * is false it takes the first match; when true it keeps the shortest, e.g. "C;B;A;" loses to
     * "C;A;". Returns an empty list if none match. Iteration here is synchronized on the
     * table.
     */
    List<String> findRouteTable(String destination, boolean sdf) {
        List<String> retList = new ArrayList<String>();
        int desitationSize = Integer.MAX_VALUE;
        synchronized (routeInfoTable) {
        for(String str:routeInfoTable.keySet()){
            // split drops the trailing empty field, so "C;B;A;" gives [C, B, A].
            List<String> tmp = Arrays.asList(str.split(";"));
            // The size bound only tightens when sdf is true; with sdf false, the first match
            // breaks out before the bound changes.
            if (tmp.contains(destination) && tmp.size()<desitationSize) {
                retList = tmp;
                if (!sdf) {
                    break;
                }                
                desitationSize = retList.size();                
            }
        }
        }
        return retList;
    }


    protected void connectionClosed(Throwable cause) {
        // A connection closed before any peer name was set skips removeConnection.
        if (routerName != null) {
            routingMgr.removeConnection(this);           
        }
        // Only a close with a non-null cause is logged, and the stack trace appears only at DEBUG
        // level.
        if (cause != null) {
            log.info("Connection " + dirString + " remote router " + routerName + " lost: " + cause.getMessage());
            if (log.isLoggable(Level2.DEBUG)) {
                log.log(Level2.DEBUG, "Connection " + dirString + " remote router " + routerName+ " lost,cause by ", cause);
            }
        } 
    }

    public Uuid getConnectionId() {
        return this.connectionId;
    }

    public String toString() {
        return  "Connection " + dirString + routerName;
    }

    /**
     * Client half of a table swap: sends the routes the manager returns for this peer with the
     * given wait timeout, then merges the routes the peer sends back.
     */
    void updateRoutingExchange(int timeout) throws Exception {
        List localRoutes = routingMgr.getRouteInfo(routerName);
        RoutingExchange re = new RoutingExchange();
        re.add(localRoutes);
        re.setWaitTimeout(timeout);  
        if (log.isLoggable(Level2.DEBUG)) {
            log.log(Level2.DEBUG, String.format("Routing exchange snd to %s :%s", routerName,re.toString()));
        } 
        // The reply replaces re, so the following get reads the peer's routes rather than the ones
        // sent.
        re = getRequestor().request(re);
        List routeInfos = re.get();
        if (log.isLoggable(Level2.DEBUG)) {
              log.log(Level2.DEBUG, String.format("Routing exchange rcv from %s:%s",routerName, re));
        }
        routingMgr.updateRouteInfo(routeInfos);
    }
            
   private void  doRoutingExchange(RoutingExchange request) throws Exception {
       List routeInfos = request.get();
       if (log.isLoggable(Level2.DEBUG)) {
           log.log(Level2.DEBUG, String.format("Routing exchange rcv from %s:%s",routerName, request.toString()));
       }
        routingMgr.updateRouteInfo(routeInfos);
       // The received routes are merged first; the same request is then emptied and refilled with
       // this side's routes for the peer, and that refilled request is what serviceRequest passes
       // to sendReplyIfNeed.
       request.clear();
       List localRoutes = routingMgr.getRouteInfo(routerName);
       request.add(localRoutes);
       if (log.isLoggable(Level2.DEBUG)) {
        log.log(Level2.DEBUG, String.format("Routing exchange snd to %s :%s", routerName,request.toString()));
       }      
   }
}
