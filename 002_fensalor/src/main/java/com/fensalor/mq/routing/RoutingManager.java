package com.fensalor.mq.routing;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.mq.config.base.ConfigManager;
import com.fensalor.mq.config.base.ConfigManagerMBean;
import com.fensalor.mq.config.resource.ForwardQueueConfig;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.DestinationException;
import com.fensalor.mq.queue.ForwardQueueManager;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.LocalQueueManager;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.resource.ManagedForwardQueue;
import com.fensalor.mq.resource.ManagedTemplateQueue;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.routing.protocol.AddRoute;
import com.fensalor.mq.routing.protocol.RemoveRoute;
import com.fensalor.mq.routing.protocol.RoutingProtocolFactory;
import com.fensalor.mq.server.DefaultDtdDefination;
import com.fensalor.mq.server.DtdDefination;
import com.fensalor.mq.server.MQConfigItem;
import com.fensalor.mq.server.MQConfigLifecycle;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.transport.ReaderThread;
import com.fensalor.mq.transport.RoutingOperation;
import com.fensalor.mq.util.DeadLetterUtils;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.net.MuxProtocolHandler;
import com.fensalor.net.Muxer;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The routing manager keeps track of the reachability of all routers that it is
 * aware of in the system. It does this via several mechanisms:
 * <ol>
 * <li>Configuration - The router can be setup with the RemoteRouters property
 * for specific static configurations.
 * <li>Dynamic Discovery - When connections are established to remote routers,
 * routing information is exchanged between the connection endpoints. This
 * allows connected routers to learn about other routers that connected to their
 * managed router connections.
 * </ol>
 * The routing manager creates Route objects for all the remote routers it knows
 * about. These route objects keep track of the paths to the router (i.e. the
 * connections they are reachable on).
 */
public final class RoutingManager extends MQManager implements MuxProtocolHandler, RoutingManagerMBean {
    private static final long serialVersionUID = 1L;

    static {
        // Registering the routing protocol factory in a static block makes it available as soon as
        // the class is loaded, before any instance or connection exists.
        ProtocolUnit.registerProtocol(new RoutingProtocolFactory());
    }

    private static final String FORWARD_QUEUE_PREFIX = "SYSTEM.FORWARD.";
    /**
     * Forward queue names are the prefix followed by a router name, so cutting this many
     * characters gives the router name back: "SYSTEM.FORWARD.R1" yields "R1".
     */
    private static final int FORWARD_QUEUE_PREFIX_LEN = FORWARD_QUEUE_PREFIX.length();

    // True if routing is disabled
    private boolean disabled;

    // The server this routing manager belongs to.
    private MQServer server;

    // The forward queue manager for this server
    private ForwardQueueManager forwardQueueMgr;

    // The local queue manager of this server
    private LocalQueueManager localQueueMgr;

    // The name of the template queue used to create forward queues.
    private String forwardQueueTemplateName;

    // The map of routes that this router knows about (i.e., destination
    // routers). Keyed by the router name of the Route destination.
    private final Map<String, Route> routingTable = new ConcurrentHashMap<String, Route>();

    // The table of current routing connections (keyed by the router name of the
    // remote end).
    private final Map<String, RoutingConnection> connections = Utils.newMap();

    // The event listeners for the routing table
    private final CopyOnWriteArrayList<RouteEventListener> eventListeners = new CopyOnWriteArrayList<RouteEventListener>();

    // The remote receiver created when the service starts
    private RemoteReceiver remoteReceiver;

    public static final String defaultConfigFileName = "config/mq_routing_connector.xml";
    private String configFileName = defaultConfigFileName;
    private volatile boolean listenRoutingConnectionEvnets = true;
    private final CopyOnWriteArrayList<RoutingConnectionEventListener> routingConnEventListeners = new CopyOnWriteArrayList<RoutingConnectionEventListener>();
    private volatile long errorSuspend = 0;
    private MQConfigLifecycle mqRoutingLifecycle;

    public int getForwarders(String destination) {
        Route r = routingTable.get(destination);

        // Minus one means no route to that destination is known.
        if (r == null)
            return -1;
        return r.getForwarders();
    }

    public long getErrorSuspend() {
        return errorSuspend;
    }

    public void setErrorSuspend(long newValue) {
        long oldValue = errorSuspend;
        // A notification is sent only when the value actually changes.
        if (oldValue != newValue) {
            errorSuspend = newValue;
            sendAttributeChangeNotification("ErrorSuspend", oldValue, newValue);
        }
    }

    public void addRoutingConnectionEventListener(RoutingConnectionEventListener listener) {
        routingConnEventListeners.addIfAbsent(listener);
    }

    public void removeRoutingConnectionEventListener(RoutingConnectionEventListener listener) {
        routingConnEventListeners.remove(listener);
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public String getForwardQueueTemplateName() {
        return forwardQueueTemplateName;
    }

    public void setForwardQueueTemplateName(String fqtpt) {
        if (StringUtils.isModified(forwardQueueTemplateName, fqtpt)) {
            String oldValue = forwardQueueTemplateName;
            forwardQueueTemplateName = fqtpt;
            sendAttributeChangeNotification("ForwardQueueTemplateName", oldValue, forwardQueueTemplateName);
        }
    }

    public void setConfigFileName(String name) {
        if (StringUtils.isModified(configFileName, name)) {
            String oldValue = configFileName;
            configFileName = name;
            sendAttributeChangeNotification("ConfigFileName", oldValue, configFileName);
        }
    }

    /**
     * Create a RoutingManager for the local server
     */
    public RoutingManager() {
        this(MQServer.getInstance());
    }

    private static RoutingManager INST;

    public static RoutingManager getInstance() {
        return INST;
    }

    /**
     * Create the RoutingManager initializing with the MQServer passed in.
     * 
     * @param server should stay the same for the life of this class.
     */
    public RoutingManager(MQServer server) {
        super("RoutingManager");
        this.server = server;
        // The disabled flag is fixed at construction; most public operations return early or throw
        // when it is set.
        disabled = server.isAdvancedDisable();
        // The instance most recently constructed replaces the one returned by getInstance.
        INST = this;
    }

    @Override
    public Set<String[]> findRoutingTable() throws Exception {
        RoutingConnection[] conns = getConnections();
        HashSet<String[]> list = new HashSet<String[]>();

        for (int i = 0; i < conns.length; i++) {
            RouteInfoImpl[] routeInfos = conns[i].getRouteInfos();

            for (int j = 0; j < routeInfos.length; j++)
                list.add(routeInfos[j].getKey().split(";"));
        }

        return list;
    }

    public void onRoutingConnectorRemoved(String connName) throws Exception {
        // Only a connector this manager holds a config for is passed to the lifecycle.
        if (configs.remove(connName) != null)
            mqRoutingLifecycle.removeConfig(connName, false, false);
    }

    public void removeRoutingConnector(String connName) throws Exception {
        if (mqRoutingLifecycle == null)
            throw new Exception("MQConfigLifecycle is null");

        // The config is removed from the map only after the lifecycle removal succeeds; if removal
        // throws, the entry stays.
        mqRoutingLifecycle.removeConfig(connName, true);
        configs.remove(connName);
    }

    @Override
    public ObjectName queryRouteName(String routName) throws Exception {
        Set<ObjectName> set = MBeanUtils.queryObjectName(MQType.RoutingConnector, routName, getMBeanServer());
        ObjectName[] ons = set.toArray(new ObjectName[set.size()]);
        // When several MBeans match, the first one the query returns is used; no match gives null.
        return (ons.length > 0) ? ons[0] : null;
    }

    /**
     * Get the remote receiver created when the service started.
     */
    public RemoteReceiver getRemoteReceiver() {
        assert (!disabled);
        return remoteReceiver;
    }

    /**
     * Get the MQServer this routing manager manages.
     */
    public MQServer getServer() {
        return server;
    }

    public Logger getLogger() {
        return log;
    }

    public String getLocalRouter() {
        return getServer().getRouterName();
    }

    public void startService() throws Exception {
        if (disabled)
            return;

        if (server == null)
            throw new Exception("MQServer is not exists");

        beforeStart();

        // The managers are fetched before the protocol handler is registered, because an incoming
        // connection can arrive as soon as the handler is in place.
        remoteReceiver = new RemoteReceiver(this);
        localQueueMgr = server.getLocalQueueManager();
        forwardQueueMgr = server.getForwardQueueManager();
        Muxer.getMuxer().registerProtocolHandler("amqrouting", this);
        startRoutingConnectors();
    }

    private void beforeStart() {
        // Each comma separated name in the RemoteRouters setting becomes a retained route; when
        // the setting is null it is set to an empty string instead.
        if (server.getRemoteRouters() != null) {
            StringTokenizer st = new StringTokenizer(server.getRemoteRouters(), ",");
            while (st.hasMoreTokens())
                createRetainedRoute(st.nextToken());
        } else {
            server.setRemoteRouters("");
        }
        // The listener is registered after the configured routes are created, so those initial
        // routes do not raise routeAdded events to it.
        addRouteEventListener(new RemoteRoutersChanged(server));
    }

    private void startRoutingConnectors() throws Exception {
        ConfigManager cm = getMQMicroContainer().getMBeanInterface(ConfigManagerMBean.OBJECT_NAME,
                ConfigManager.class);

        // The config lifecycle is parsed and registered only once; a restart after stopService
        // reuses it, and only preDeregister clears it.
        if (mqRoutingLifecycle == null) {
            mqRoutingLifecycle = cm.registerMQConfigItem(new RoutingConnectorConfigItem());
            mqRoutingLifecycle.parse();
            mqRoutingLifecycle.createAndRegister();
        }

        mqRoutingLifecycle.start();
        mqRoutingLifecycle.startUpdate();
    }

    class RoutingConnectorConfigItem implements MQConfigItem {
        public DtdDefination getDtdDefination() {
            return new DefaultDtdDefination() {
                @Override
                public String getItemTagName() {
                    return "RoutingConnector";
                }

                @Override
                public String getRootTagName() {
                    return "RoutingConnectors";
                }
            };
        }

        public String getFileName() {
            return configFileName;
        }

        public Logger getLogger() {
            return RoutingManager.this.getLogger();
        }

        public String getClassName() {
            return "com.fensalor.mq.routing.RoutingConnector";
        }
    }

    public void stopService() throws Exception {
        if (disabled)
            return;

        // The handler is unregistered first so that no new connection arrives while the existing
        // ones are being closed.
        Muxer.getMuxer().unregisterProtocolHandler("amqrouting");

        // Shutdown all the connections
        for (RoutingConnection c : getConnections()) {
            try {
                // Close failures are ignored so that one bad connection does not stop the rest of
                // the shutdown.
                c.close();
            } catch (Exception e) {
            }
        }

        // Connections are closed before routes stop their forwarders, and both tables are cleared
        // so a later restart begins empty.
        connections.clear();
        // Now shutdown all the routes
        for (Route r : getRoutes())
            r.stopForwarder();
        routingTable.clear();
        stopRoutingConnectors();
    }

    private void stopRoutingConnectors() throws Exception {
        if (mqRoutingLifecycle != null) {
            mqRoutingLifecycle.stopUpdate();
            mqRoutingLifecycle.stop(true);
        }
    }

    public void preDeregister() throws Exception {
        if (mqRoutingLifecycle != null) {
            mqRoutingLifecycle.unregister(true);
            mqRoutingLifecycle.release();
            mqRoutingLifecycle = null;
        }
    }

    /**
     * Create a route to the given destination router and mark it as retained.
     * Used during startup for the configured remote routers.
     */

    public void createRetainedRoute(String dest) {
        if (disabled)
            return;
        Route r = getOrCreateRoute(dest);
        r.setRetained(true);
    }

    /**
     * Get the names of the forward queues whose destination router currently
     * has a route.
     */
    public String[] getCurrentReachableMqRouterNames() {
        if (disabled)
            throw new IllegalStateException("Forward queue is not supported");

        String[] qnames;

        // Holding the forward queue manager lock while copying the keys keeps
        // getOrCreateForwardQueue from adding a queue halfway through the copy.
        synchronized (forwardQueueMgr) {
            Map m = forwardQueueMgr.getMessageQueues();
            Set<String> frouters = new HashSet<String>(m.keySet());
            // Keep only the forward queues whose router currently has a route.
            Iterator<String> itr = frouters.iterator();

            while (itr.hasNext()) {
                String fqname = itr.next();
                // This assumes every queue held by the forward queue manager carries the forward
                // queue prefix; a shorter name would throw here.
                String rname = fqname.substring(FORWARD_QUEUE_PREFIX_LEN);
                if (!routingTable.containsKey(rname))
                    itr.remove();
            }
            qnames = frouters.toArray(new String[frouters.size()]);
        }

        return qnames;
    }

    /**
     * Get the existing forward queue for the named destination router.
     * 
     * @throws DestinationException if there is no forward queue
     */
    public LocalQueue getForwardQueue(String mqRouter) throws DestinationException {
        if (disabled)
            throw new DestinationException("Remote queue is not supported");

        String qname = FORWARD_QUEUE_PREFIX + mqRouter;

        LocalQueue q;

        synchronized (forwardQueueMgr) {
            q = (LocalQueue) forwardQueueMgr.getMessageQueue(qname);
            if (q == null)
                throw new DestinationException("No route to destination " + mqRouter);
        }
        return q;
    }

    /**
     * Get or create the forward queue for the named destination router. A
     * missing queue is created from the forward queue template.
     */
    public LocalQueue getOrCreateForwardQueue(String mqRouter) throws MessageQueueException {
        assert (!disabled);

        String qname = FORWARD_QUEUE_PREFIX + mqRouter;

        LocalQueue q;

        // The lookup and the creation run under one lock, so two callers asking for the same
        // router cannot both create and register a forward queue.
        synchronized (forwardQueueMgr) {
            q = (LocalQueue) forwardQueueMgr.getMessageQueue(qname);

            if (q == null) {
                // Get the template
                String fqName = getForwardQueueTemplateName();
                // The template queue is looked up by the configured template name; the new forward
                // queue takes its settings from that template before it is registered and started.
                ManagedTemplateQueue tmq = server.getTemplateQueueManager().getQueue(fqName);
                ForwardQueueConfig qconfig = new ForwardQueueConfig(qname);
                tmq.initQueueConfig(qconfig);
                ManagedForwardQueue mq = new ManagedForwardQueue(ResourceManager.getInstance(), qconfig);

                try {
                    getMQMicroContainer().registerMBean(mq, qconfig.getObjectName());
                    mq.start();
                    q = (LocalQueue) mq.getDestination();
                } catch (Exception e) {
                    // A failure to register or start is wrapped, so callers only ever see a
                    // MessageQueueException from this step.
                    throw new MessageQueueException("register and start ManagedForwardQueue fail", e);
                }
            }
        }
        return q;
    }

    /**
     * Send a message that could not be routed to the default dead letter
     * queue.
     */
    public void storeUndeliverableMessage(WireMessage msg) throws MessageQueueException {
        if (disabled)
            return;

        // Undeliverable messages go to the default dead letter queue with reason code 2.
        DeadLetterUtils.sendToDefaultDeadLetterQueue(msg, 2, "destination not found");
    }

    /**
     * Create and open a routing connection on the given socket.
     * 
     * @param sock The Socket to the remote router.
     * @param reader The thread to use to read requests off the connection.
     * @param secret The passphrase for the connection.
     */
    public RoutingConnection createConnection(Socket sock, ReaderThread reader, String secret,
            boolean initiatedHere) throws IOException, MessageQueueException {
        if (disabled)
            throw new MessageQueueException("Message routing is not supported");
        RoutingConnection conn = createNotOpenConnection(sock, secret, initiatedHere);
        // The connection is opened right away with the given reader; createNotOpenConnection
        // leaves that step to the caller.
        conn.open(sock, reader);
        return conn;
    }

    public RoutingConnection createNotOpenConnection(Socket sock, String secret, boolean initiatedHere)
            throws IOException, MessageQueueException {
        if (disabled)
            throw new MessageQueueException("Message routing is not supported");
        RoutingConnection conn = new RoutingConnection(this, secret, initiatedHere, null);
        return conn;
    }

    /**
     * Add the given connection into the routing table and exchange its routing
     * information with the connected routers.
     * 
     * @return true if this connection was added successfully and false if it
     *         leads to the local router or the connection already exists.
     */
    boolean addConnection(RoutingConnection conn) {
        assert (!disabled);

        String localName = getLocalRouter();
        String destName = conn.getRouterName();

        if (localName.equals(destName))
            return false;

        // The check and the replacement of the connection for a router name happen under one lock,
        // so only one connection per remote router stays in the table.
        synchronized (connections) {
            RoutingConnection old = connections.get(destName);
            // Adding the same connection twice is a no-op and returns false, so routes are
            // announced only once per connection.
            if (old != null && old.equals(conn))
                return false;

            // Kill the old connection
            if (old != null && !old.equals(conn)) {
                // removeConnection takes the same lock again, which works because Java monitors
                // are reentrant; it sees the old connection still mapped and removes it, and then
                // the new one is put in.
                removeConnection(old);
                connections.put(destName, conn);
            } else {
                connections.put(destName, conn);
            }
        }

        // Add the router to the route table
        RouteInfoImpl route = new RouteInfoImpl(localName, destName);
        // Add local connection route

        conn.addRouteInfo(route);

        // A direct connection counts as a route of one hop to its router.
        getOrCreateRoute(destName).addConnection(conn, 1);
        // Tell everyone about this new connection
        announceAddRoute(route);

        // Send the known routes to the new connection
        exchangeRouteInfo(conn);

        // Notify the routing connection listeners that this connection has
        // been created.
        announceConnectionAddedEvent(conn);

        // Exchange remote queue information with the new router
        server.getClusterManager().exchangeRemoteQueues(conn);

        // Tell the coordinator that this resource is enabled.
        server.getTransactionLoggerProvider().getDefaultCoordinatorLogger().notifyResourceEnable(conn);

        return true;
    }

    private void announceConnectionAddedEvent(RoutingConnection conn) {
        if (listenRoutingConnectionEvnets) {
            String localName = getLocalRouter();
            String destName = conn.getRouterName();
            String destIp = conn.getDestServerIP();
            int destPort = conn.getDestServerPort();
            RoutingConnectionEvent evt = new RoutingConnectionEvent(localName, server.getServerIP(),
                    server.getServerPort(), destName, destIp, destPort, true);
            for (RoutingConnectionEventListener l : routingConnEventListeners)
                l.routingConnectionAdded(evt);
        }
    }

    private void announceConnectionRemovedEvent(RoutingConnection conn) {
        if (listenRoutingConnectionEvnets) {
            String localName = getLocalRouter();
            String destName = conn.getRouterName();
            String destIp = conn.getDestServerIP();
            int destPort = conn.getDestServerPort();
            RoutingConnectionEvent evt = new RoutingConnectionEvent(localName, server.getServerIP(),
                    server.getServerPort(), destName, destIp, destPort, false);
            for (RoutingConnectionEventListener l : routingConnEventListeners)
                l.routingConnectionRemoved(evt);
        }
    }

    /**
     * Remove the given connection from the table and send out appropriate
     * broadcasts to remove the route information. Unadvertise any remote queues
     * on the remote end.
     * 
     * @param conn The connection to remove.
     */
    void removeConnection(RoutingConnection conn) {
        assert (!disabled);

        String destName = conn.getRouterName();

        synchronized (connections) {
            // Only the connection currently mapped for the router is removed, so closing a
            // connection that was already replaced leaves its successor alone.
            if (connections.get(destName) != conn)
                return;
            connections.remove(destName);
            // Unadvertise the queues of the remote router.
            server.getClusterManager().unadvertiseQueuesFor(destName);
        }

        for (Route r : getRoutes())
            r.removeConnection(conn);

        // Every route learned through the removed connection is withdrawn from the other routers,
        // not only the direct route.
        for (RouteInfoImpl route : conn.getRouteInfos())
            announceRemoveRoute(route);

        // Notify the routing connection listeners that this connection has
        // been removed.
        announceConnectionRemovedEvent(conn);
    }

    /**
     * Get the existing routing connection for the given destination.
     * 
     * @param destname The name of the MQ router that you are looking for.
     * @return null if there is no connection
     */
    public RoutingConnection getConnection(String destname) {
        synchronized (connections) {
            return connections.get(destname);
        }
    }

    /**
     * Get an array of connections in the routing table.
     */
    public RoutingConnection[] getConnections() {
        RoutingConnection[] conns;
        synchronized (connections) {
            conns = new RoutingConnection[connections.size()];
            connections.values().toArray(conns);
        }
        return conns;
    }

    public Collection<String[]> getRoutingTables() {
        HashSet<String[]> tables = new HashSet<String[]>();
        RoutingConnection[] conns = getConnections();

        for (int i = 0; i < conns.length; i++) {
            RouteInfoImpl[] routeInfos = conns[i].getRouteInfos();
            for (int j = 0; j < routeInfos.length; j++) {
                tables.add((routeInfos[j].getKey()).split(";"));
            }
        }
        return tables;
    }

    public Collection<RemoteRouteInfo> getRemoteRouteInfos(boolean clientMode) {
        List<RemoteRouteInfo> remotes = new ArrayList<RemoteRouteInfo>();

        for (RoutingConnection conn : getConnections()) {
            if (clientMode == conn.isClientMode())
                remotes.add(new RemoteRouteInfo(conn.getRouterName(), conn.getDestServerIP(), conn.getDestServerPort()));
        }

        return remotes;
    }

    /**
     * Get the route for this router.
     * 
     * @param dest The name of the MQ router that you want the route for.
     * @return the Route object for that router or null if there is none.
     */
    private Route getRoute(String dest) {
        // routingTable is a concurrent map, but these paths still lock it so that get-or-create
        // and remove stay atomic with each other.
        synchronized (routingTable) {
            return routingTable.get(dest);
        }
    }

    /**
     * Get or create the route for the router. Route listeners are told about a
     * newly created route.
     * 
     * @param dest The name of the MQ router that you want the route for.
     * @return the Route object for that router.
     */
    private Route getOrCreateRoute(String dest) {
        assert (!disabled);

        Route r;
        boolean added = false;
        // The listeners are called outside the lock, so a listener that calls back into the
        // routing table cannot deadlock here.
        synchronized (routingTable) {
            r = routingTable.get(dest);

            if (r == null) {
                r = new Route(this, dest);
                routingTable.put(dest, r);
                added = true;
            }
        }

        // Only a route that was really created fires routeAdded, so each destination is announced
        // once until it is removed.
        if (added) {
            RouteEventListener[] listeners = getRouteEventListeners();
            for (RouteEventListener listener : listeners)
                listener.routeAdded(new RouteEvent(this, dest));
        }
        return r;
    }

    /**
     * Return an array of routes known about.
     */
    private Route[] getRoutes() {
        Route[] routes;

        synchronized (routingTable) {
            routes = new Route[routingTable.size()];
            routingTable.values().toArray(routes);
        }
        return routes;
    }

    /**
     * Remove the given route from the routing table.
     * 
     * @param route The Route to remove.
     * @return true if the route was in the routing table.
     */
    boolean removeRoute(Route route) {
        assert (!disabled);

        String destination = route.getDestination();

        boolean exists = false;
        synchronized (routingTable) {
            // Removal is keyed by destination name, so it removes whatever Route is stored under
            // that name, even if it is a different object from the argument.
            Route existRoute = routingTable.remove(destination);
            exists = (existRoute != null);
        }

        // Tell listeners that this route is now not available
        if (exists) {
            RouteEventListener[] listeners = getRouteEventListeners();
            for (RouteEventListener listener : listeners)
                listener.routeRemoved(new RouteEvent(this, destination));
        }

        return exists;
    }

    /**
     * Add a RouteEvent listener to this manager
     */
    public void addRouteEventListener(RouteEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Remove a RouteEvent listener from this manager
     */
    public void removeRouteEventListener(RouteEventListener listener) {
        eventListeners.remove(listener);
    }

    /**
     * Get an array of routeEvent listeners. Cannot return null (empty array
     * only).
     */
    private RouteEventListener[] getRouteEventListeners() {
        // A snapshot of the copy-on-write list is returned, so listeners added or removed while
        // events are being sent do not affect the loop in progress.
        return eventListeners.toArray(new RouteEventListener[0]);
    }

    /**
     * Exchange routing information with the given connection. "newConn" is a
     * new connection to which we will announce all routes this router can get
     * to besides the one we just connected to.
     * 
     * @param newConn The connection to send the known routes to
     */
    public void exchangeRouteInfo(RoutingConnection newConn) {

        for (RoutingConnection conn : getConnections()) {
            if (conn == newConn)
                continue;

            RouteInfoImpl[] routes = conn.getRouteInfos();

            for (RouteInfoImpl route : routes) {
                // Don't send this route object if the
                // remote router already knows about this route
                // (e.g., the route goes through this hop)
                if (route.containsHop(newConn.getRouterName()))
                    continue;
                try {
                    AddRoute reply = new AddRoute(route);
                    reply.setReplyRequired(false);
                    newConn.request(reply);
                } catch (Exception e) {
                    // Failures on a connection that has already closed are expected and are not
                    // logged.
                    if (!newConn.isClosed())
                        log.error("exchangeRouteInfo", e);
                }
            }
        }

    }

    private void announceAddRoute(RouteInfoImpl route) {

        for (RoutingConnection conn : getConnections()) {
            // Don't send this route to out on other connections if the
            // remote router already knows about this route.
            if (route.containsHop(conn.getRouterName()))
                continue;
            try {
                AddRoute reply = new AddRoute(route);
                reply.setReplyRequired(false);
                conn.request(reply);
            } catch (Exception e) {
                if (!conn.isClosed())
                    log.error("announceAddRoute", e);
            }
        }

    }

    private void announceRemoveRoute(RouteInfoImpl route) {

        for (RoutingConnection conn : getConnections()) {
            // Don't send this route to out on other connections if the
            // remote router already knows about this route.
            if (route.containsHop(conn.getRouterName()))
                continue;

            try {
                RemoveRoute reply = new RemoveRoute(route);
                reply.setReplyRequired(false);
                conn.request(reply);
            } catch (Exception e) {
                if (!conn.isClosed())
                    log.error("announceRemoveRoute", e);
            }
        }

    }

    /**
     * We just got route information from a remote router that added this route.
     * We update our local tables so that new calls to "getRoute" will find this
     * added route, and announce it to all other connections.
     * 
     * @param route The RouteInfo describing the full destination path you want
     *        to to announce about.
     */
    void addRouteInfo(RouteInfoImpl route) {
        // Add the current router
        route.addHop(getLocalRouter());

        // The connection to the next hop may not be registered yet, so wait
        // for it a limited number of times.
        int count = 0;

        // The connection to the next hop may still be registering, so this waits up to 30 times 2
        // seconds (60 seconds) before going on. If it is still missing, the route is not stored
        // locally but is still announced.
        while (count < 30) {
            RoutingConnection conn = getConnection(route.getNextHop());

            if (conn == null) {
                try {
                    // An interrupt only shortens this one wait; the interrupt status is not
                    // restored, and the loop keeps counting.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                count++;
            } else {
                // Add the route to the routing connection
                conn.addRouteInfo(route);

                // Add the connection to the route in the routing table.
                Route r = getOrCreateRoute(route.getDestination());
                r.addConnection(conn, route.getHopCount());
                if (log.isLoggable(Level2.DEBUG))
                    log.debug("Connection to remote router " + r.getDestination() + " established. routeInfo = " + route);
                break;
            }
        }

        // Announce the route to others we're connected to.
        announceAddRoute(route);
    }

    /**
     * We just got route information from a remote router that removes this
     * route. We update our local tables so that new calls to "getRoute" will
     * not find this route if there is no other route.
     */
    void removeRouteInfo(RouteInfoImpl route) {
        // Add the current routerName.
        route.addHop(getLocalRouter());

        // remove route table info.
        RoutingConnection conn = getConnection(route.getNextHop());
        if (conn != null) {
            // Route info is removed by key, so the key built here must be equal to the key the
            // route was stored under.
            conn.removeRouteInfo(route.getKey());

            Route r = getRoute(route.getDestination());
            if (r != null)
                r.removeConnection(conn, route.getHopCount());
        }

        // Announce the route to others we're connected to.
        announceRemoveRoute(route);
    }

    /**
     * Route a request to its destination router. A request for the local
     * router is returned as is.
     * 
     * @param req the request to send to the remote router.
     * @return response reply
     */
    public <T extends RoutingOperation> T routeRequest(T req) throws MessageQueueException {
        String dest = req.getDestination();
        // The local hop is recorded even when the destination turns out to be local and the
        // request is returned unchanged.
        req.addHop(getLocalRouter());

        // A request for the local router is returned as is instead of being sent; callers handle
        // it locally.
        if (server.isLocalRouter(dest))
            return req;

        Route route = getRoute(dest);

        // No known route to the destination router.
        if (route == null) {
            if (log.isLoggable(Level2.DEBUG))
                log.debug("No route to destination: " + dest);
            // A missing route is reported as an exception rather than a null reply.
            throw new NoRouteToDestinationException("No route to destination: " + dest);
        }

        return route.routeRequest(req);
    }

    private Map<String, RoutingConnectorConfig> configs = new LinkedHashMap<String, RoutingConnectorConfig>();

    /**
     * Create a RoutingConnector with given config.
     */
    public ObjectName createRoutingConnector(RoutingConnectorConfig config) throws Exception {
        if (mqRoutingLifecycle == null)
            throw new Exception("RoutingManager not started");
        // The config is stored only after the lifecycle has created it, so a failed create leaves
        // no entry behind.
        ObjectName objectName = mqRoutingLifecycle.create(config, true, true, false).getObjectName();
        configs.put(config.getName(), config);
        return objectName;
    }

    public RoutingConnectorConfig getRoutingConnectorConfig(String name) {
        return configs.get(name);
    }

    public void addRoutingConnectorConfig(RoutingConnectorConfig newConfig) {
        // Names must be unique; adding a second config with a name already present throws.
        if (configs.containsKey(newConfig.getName()))
            throw new RuntimeException("RoutingConnectorConfig already exists " + newConfig);

        configs.put(newConfig.getName(), newConfig);
    }

    /**
     * Accept an incoming routing connection for the "amqrouting" protocol.
     */
    public void handleConnection(String protocol, Socket sock) throws IOException {
        assert (!disabled);

        assert (protocol.equals("amqrouting"));
        try {
            // Socket option failures are ignored; the connection is still created with the default
            // settings.
            sock.setTcpNoDelay(true);
            sock.setSoTimeout(0);
        } catch (Exception e) {
        }
        try {
            // The server provides the reader thread and the passphrase.
            createConnection(sock, server.getReaderThread(), server.getPassphrase(), false);
            log.debug("Sucess accept routing connection." + sock);
        } catch (Exception e) {
            log.debug("Could not create routing connection", e);
            // If the connection cannot be created, the socket is closed here, since nothing else
            // holds it.
            IOUtils.closeIO(sock);
        }
    }

    @Override
    protected ObjectName getObjectName(MBeanServer mbeanServer, ObjectName name) throws Exception {
        return OBJECT_NAME;
    }

    public RoutingConnection[] findRoutingConnections() throws Exception {
        return getConnections();
    }

    public RoutingConnectorConfig findRouteConfig(String name) throws Exception {
        ObjectName objectName = queryRouteName(name);
        if (objectName == null)
            return null;

        return getMQMicroContainer().getMBeanInterface(objectName, RoutingConnector.class).getConfig();
    }

    public int getActiveConnectionCount() {
        synchronized (connections) {
            return connections.size();
        }
    }

    public List<RoutingConnectorConfig> findRouteConfigs() throws Exception {
        List<RoutingConnectorConfig> configs = new LinkedList<RoutingConnectorConfig>();
        for (ObjectName objectName : MBeanUtils.queryObjectName(MQType.RoutingConnector, null, getMBeanServer()))
            configs.add(getMQMicroContainer().getMBeanInterface(objectName, RoutingConnector.class).getConfig());
        return configs;
    }

    public boolean isListeningRoutingConnectionEvents() {
        return listenRoutingConnectionEvnets;
    }

    public void setListeningRoutingConnectionEvents(boolean flag) {
        if (flag != listenRoutingConnectionEvnets) {
            listenRoutingConnectionEvnets = flag;
            // The notification uses the attribute name "ListeningRouteEvnets", which differs from
            // the getter and setter names; listeners have to match that exact string.
            sendAttributeChangeNotification("ListeningRouteEvnets", !flag, flag);
        }
    }

    public List<RouteInfoImpl> getRouteInfo() {
        return getRouteInfo(null);
    }

    public List<RouteInfoImpl> getRouteInfo(String hopName) {
        List<RouteInfoImpl> routeInfos = new ArrayList<RouteInfoImpl>();
        RoutingConnection[] conns = getConnections();
        RouteInfoImpl[] tmpInfos;

        for (int i = 0, size = conns.length; i < size; i++) {
            tmpInfos = conns[i].getRouteInfos();
            for (RouteInfoImpl info : tmpInfos) {
                // With a hop name given, routes that already pass through that router are left
                // out.
                if (hopName == null || !info.containsHop(hopName))
                    routeInfos.add(info);
            }
        }
        return routeInfos;
    }

    void updateRouteInfo(Collection<RouteInfoImpl> routeInfos) {
        RoutingConnection conn;

        for (RouteInfoImpl route : routeInfos) {
            // Add the current router
            route.addHop(getLocalRouter());
            conn = getConnection(route.getNextHop());

            // Unlike addRouteInfo, this does not wait for a missing next hop connection; such
            // routes are skipped, and nothing is announced to other routers.
            if (conn != null) {
                conn.addRouteInfo(route); // Add the route to the routing
                                          // connection
                // Add the connection to the route in the routing table.
                Route r = getOrCreateRoute(route.getDestination());
                r.addConnection(conn, route.getHopCount());
                if (log.isLoggable(Level2.DEBUG))
                    log.debug("Connection to remote router " + r.getDestination() + " established. routeInfo = " + route);
            }
        }
    }
}
