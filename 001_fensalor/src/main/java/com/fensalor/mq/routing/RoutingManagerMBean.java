package com.fensalor.mq.routing;

import com.fensalor.mq.manager.MQManagerMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Provides access methods for routing manager.
 *
 */

public interface RoutingManagerMBean extends MQManagerMBean {
    
    /**
     * This is also the name part of OBJECT_NAME below, so changing it changes the registered MBean
     * name.
     */
    public static final String SERVICE_NAME = "RoutingManager";
    
    /**
     * Object name of the routing manager.
     */

    public static final ObjectName OBJECT_NAME
	= MBeanUtils.createObjectName(MQType.Manager, SERVICE_NAME);

    /**
     * Returns the number of active forwarders for a destination.
     *
     * @param destName The destination name;
     * @return Number of active forwarders.
     */

    public int getForwarders(String destName);
    
    /**
     * Returns the template name for forwarding queues.
     *
     * @return The template name for forwarding queues.
     */
    
    public String getForwardQueueTemplateName();

    /**
     * Sets the template name for forwarding queues.
     *
     * @param templateName queue template name
     */

    public void setForwardQueueTemplateName(String templateName);

    /**
     * Creates a routing connector with specified configuration.
     *
     * @param config The configuration.
     * @return The ObjectName of the newly created routing connector.
     * @exception Exception If the configuration is incorrect or error occurs.
     */

    public ObjectName createRoutingConnector(RoutingConnectorConfig config) throws Exception;
    
    /**
     * Removes a remote routing connection.
     *
     * @param name The name of the remote routing connection.
     * @exception Exception Thrown if any error occurs.
     */

    public void removeRoutingConnector(String name) throws Exception;

    /**
     * Returns routing table. Note that a destination might be returned twice
     * with different next hop and hop count.
     *
     * @return Routing table, with [destination; source; nexthop, hopcount] information.
     * @exception Exception Thrown if any error occurs.
     */
    
    public Set<String[]> findRoutingTable() throws Exception;

    /**
     * Queries routes with specified name.
     *
     * @exception Exception Thrown if any error occurs.
     */

    
    public ObjectName queryRouteName(String routeName) throws Exception;
    
    /**
     * Finds a routing connector config.
     */

    public RoutingConnectorConfig findRouteConfig(String routeName) throws Exception;
    
    /**
     * Finds all routing connector configs.
     */

    public List<RoutingConnectorConfig> findRouteConfigs() throws Exception;
    
    /**
     * Returns the routing configuration file name.
     *
     * @return The configuration file name.
     */
    
    public String getConfigFileName();
    
    /**
     * Set the routing configuration file name.
     *
     * @param configFileName The configuration file name.
     */
    
    public void setConfigFileName(String configFileName);

    /**
     * Returns routing table, with [destination-name; source; next_hop; hop-count]
     */

    public Collection<String[]> getRoutingTables();

    /**
     * Returns the number of active RoutingConnectors.
     */
    
    public int getActiveConnectionCount();
    
    /**
     * Sets whether listen on routing connection events.
     *
     * @param listen The listen flag.
     */

    public void setListeningRoutingConnectionEvents(boolean listen);
    
    /**
     * Whether listen on routing connection events.
     *
     * @return listen flag.
     */

    public boolean isListeningRoutingConnectionEvents();

    /**
     * Returns the time in miliseconds suspending retrying when an I/O error
     * occurs.
     *
     * @return The suspend time.
     */
    
    public long getErrorSuspend();
    
    /**
     * Sets the time in miliseconds suspending retrying when a broken connection detected.
     *
     * @param errorSuspend The suspend time.
     */
    
    public void setErrorSuspend(long errorSuspend);

    /**
     * Returns remote routers known by this router.
     *
     * @param all if true returns all routers known by this router, otherwise,
     *            returns only directly connected routers.
     * @return Remote routers.
     */
    
    public Collection<RemoteRouteInfo> getRemoteRouteInfos(boolean all);

    /**
     * Returns the name of the local router.
     *
     * @return The router name.
     */

    public String getLocalRouter();

}
