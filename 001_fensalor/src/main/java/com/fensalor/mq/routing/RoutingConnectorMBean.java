package com.fensalor.mq.routing;

import com.fensalor.mq.manager.MQRemovableObjectMBean;

/**
 * RoutingConnector provides a connector to a remote MQ peer for message
 * forwarding.
 *
 */

public interface RoutingConnectorMBean extends MQRemovableObjectMBean {
    
    /**
     * These strings are the only values getRemoteServerState documents; monitoring output may
     * match on their exact spelling.
     */
    public String REMOTE_SERVER_STATE_UNKNOWN = "Unknown";
    public String REMOTE_SERVER_STATE_UNREACHABLE = "Unreachable";
    public String REMOTE_SERVER_STATE_SERVERSTOPPED = "ServerStopped";
    public String REMOTE_SERVER_STATE_RUNNING = "Running";

    /**
     * The format of the suite list is not fixed by this interface.
     */
    public String getSSLCipherSuites();
    
    public void setSSLCipherSuites(String suites);
    
    /**
     * Returns the flag indicated whether distributed destinations are
     * considered.
     *
     * @return the routingExchange.
     */

    public boolean isRoutingExchange();

    /**
     * Sets the routingExchange.
     *
     * @param routingExchange true to consider distributed destinations in
     *      routing.
     */

    public void setRoutingExchange(boolean routingExchange);

    /**
     * Returns the remote host name.
     *
     * @return The remote host name.
     */

    public String getRemoteHost();

    /**
     * Returns the retry interval in miliseconds.
     *
     * @return the retry interval in miliseconds
     */

    public long getRetryInterval();

    /**
     * Sets the retry interval.
     *
     * @param retryInterval retry in miliseconds.
     */

    public void setRetryInterval(long retryInterval);

    /**
     * Returns the location of the trust store.
     *
     * @return the location of the trust store.
     */

    public String getTrustStore();

    /**
     * Sets the location of the trust store.
     *
     * @param keyStore the location of the trust store.
     */

    public void setTrustStore(String keyStore);

    /**
     * Returns the trust store password.
     *
     * @return trust store password
     */

    public String getTrustStorePassword();

    /**
     * Sets the trust store password.
     *
     * @param password trust store password
     */

    public void setTrustStorePassword(String password);


    /**
     * Enable/disable SSL protocol.
     *
     * @param SSLEnabled Whether enable SSL protocol for routing
     */

    public void setSSLEnabled(boolean SSLEnabled);

    /**
     * Query if SSL is enabled for routing.
     *
     * @return SSL protocol used by routing.
     */

    public boolean getSSLEnabled();


    /**
     * Sets the remote host name.
     *
     * @param remoteHost The remote host name.
     */

    public void setRemoteHost(String remoteHost);

    /**
     * Returns the remote port.
     *
     * @return The remote port.
     */

    public int getRemotePort();

    /**
     * Sets remote port.
     *
     * @param remotePort The remote port.
     */

    public void setRemotePort(int remotePort);

    /**
     * Sets the passphrase.
     *
     * @param passphrase The passphrase.
     */

    public void setPassphrase(String passphrase);

    /**
     * Returns the passphrase.
     *
     * @return The passphrase.
     */

    public String getPassphrase();

    /**
     * Returns the timeout in miliseconds when waiting for ping response.
     *
     * @return Ping time out in miliseconds.
     */

    public int getPingTimeOut();

    /**
     * Sets the ping time out.
     *
     * @param pingTimeOut ping timeout in miliseconds.
     */

    public void setPingTimeOut(int pingTimeOut);

    /**
     * Returns the one-to-one routing time out in miliseconds.
     *
     * @return routing timed out in miliseconds.
     */

    public int getRoutingTimeOut();

    /**
     * Sets the routing time out in miliseconds.
     *
     * @param routingTimeOut time out in miliseconds.
     */

    public void setRoutingTimeOut(int routingTimeOut);

    /**
     * Returns the routing linking timeout (in miliseconds) before routing
     * connector thinks it cannot be established successfully.
     *
     * @return The linking timeout.
     */

    public int getLinkingTimeout();

    /**
     * Sets the linking timeout (in miliseconds).
     *
     * @param linkingTimeout time out in miliseconds.
     */

    public void setLinkingTimeout(int linkingTimeout);

    /**
     * Returns the name, for MBean registration purpose.
     *
     * @return The name.
     */

    public String getName();

    /**
     * Returns the routing information of this connection.
     *
     * @return The array of current routing information.
     */

    public RouteInfo[] getRouteInfos();

    /**
     * Returns the route statistics.
     *
     * @return the route statistics.
     */

    public RouteStats getRouteStats();

    /**
     * Returns the connection state.
     *
     * @return the connection state.
     */

    public ConnectionState getConnectionState();

    /**
     * Returns connection state in String format. It is only for monitor output.
     *
     * @return the connection state String.
     */

    public String getConnectionStateString();

    /**
     * Returns the remote router name.
     *
     * @return the remote router name.
     */

    public String getRemoteRouteName();

    /**
     * Returns local address bind to.
     *
     * @return The local address bind to or null if not bind. 
     */
    
    public String getLocalHost();

    /**
     * Sets local address to bind to.
     *
     * @param host  The host to bind to.
     */
    
    public void setLocalHost(String host);

    
    /**
     * Returns the local port bind to.
     *
     * @return The local port bind to or 0 if not bind. 
     */
    
    public int getLocalPort();

    /**
     * Sets the local port bind to.
     *
     * @param port  The port to bind to.
     */
    
    public void setLocalPort(int port);
    
    /**
     * Returns value of SO_LINGER.
     *
     * @return  the setting for SO_LINGER.
     */

    public int getSoLinger();

    /**
     * Sets value of SO_LINGER.
     *
     * @param time The SO_LINGER value.
     */

    public void setSoLinger(int time);

    /**
     * Returns value of SO_REUSEADDR.
     *
     * @return  the setting for SO_REUSEADDR.
     */

    public boolean isReuseAddress();

    /**
     * Sets value of SO_REUSEADDR.
     *
     * @param flag The SO_REUSEADDR value.
     */

    public void setReuseAddress(boolean flag);
    
    /**
     * if compress the message.
     * @return compress
     */
    public boolean isCompress();
    
    /**
     * enable or disable the option of compress the message while 
     * sending to remote.
     * @param compress
     */
    public void setCompress(boolean compress);
    
    /**
     * threshold of compress.
     * @return threshold
     */
    public int getCompressThreshold();
    
    /**
     * set the threshold of compress.
     * @param threshold
     */
    public void setCompressThreshold(int threshold);
    
    
    /**
     * get the algorithm of digest-md5, checksum-md5, checksum-sha1.
     * @return the checksum algorithm
     */
    public String getCheckSumAlg();  
    
    /**
     * set the algorithm of digest-md5, checksum-md5, checksum-sha1.
     * @param checkSumAlg
     */
    public void setCheckSumAlg(String checkSumAlg);

    /**
     * Always remove the routing connector.
     *
     * @exception Exception Thrown if any error occurs.
     */
    
    public void remove() throws Exception;

    /**
     * Returns the remote server state.
     *
     * @see #REMOTE_SERVER_STATE_UNKNOWN
     * @see #REMOTE_SERVER_STATE_UNREACHABLE
     * @see #REMOTE_SERVER_STATE_SERVERSTOPPED
     * @see #REMOTE_SERVER_STATE_RUNNING
     * @return state of current remote router
     */

    public String getRemoteServerState();
    
    /**
     * Gives the configuration backing this connector, the same type that
     * RoutingManagerMBean.createRoutingConnector accepts.
     */
    public RoutingConnectorConfig getConfig();

}
