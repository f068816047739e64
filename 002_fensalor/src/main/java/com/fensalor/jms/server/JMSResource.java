/*
 * Wraps one connection factory configuration as a JMX-managed resource and turns it into live JMS
 * objects. Attribute setters write only to the shared config object, set the modified flag and
 * send attribute-change notifications, so a running factory and pool keep their old settings until
 * the next start. startService builds a client MQConnectionFactory (remote when a server name is
 * set, local otherwise), registers it with the server channel manager, wraps it in a managed
 * connection factory backed by a pooled connection manager, and binds a server-side factory under
 * the JNDI name. stopService and removeService undo these steps, and both start and stop report a
 * modified config to the registry before clearing the flag. The static factory methods can also
 * build a client factory from any config without an instance.
 */
package com.fensalor.jms.server;

import com.fensalor.connector.cxmgr.ConnectionManagerImpl;
import com.fensalor.connector.cxmgr.ConnectionPool;
import com.fensalor.jms.adapter.JmsConnectionFactory;
import com.fensalor.jms.adapter.JmsManagedConnectionFactory;
import com.fensalor.jms.channel.JMSServerChannelManager;
import com.fensalor.jms.transport.JMSProtocolUnit;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.config.resource.ConnectionFactoryConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.resource.ManagedResource;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.server.MQConnectionFactory;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.net.Muxer;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

public class JMSResource<T extends ConnectionFactoryConfig> 
	extends ManagedResource<T> implements JMSResourceMBean<T> {

    static {
	// Runs once when the class loads, so the protocol unit is registered before any resource is
	// created or started.
	JMSProtocolUnit.register();
    }

    /**
     * Receives resourceUpdated when a modified config is applied on start or stop.
     */
    private final ResourceManager registry;
    private final T config;
    /**
     * Set by the setters and cleared at the end of startService, stopService and removeService.
     */
    private boolean isModified;
    /**
     * Captured in startService so that stopService unbinds the name that was actually bound, even
     * if setJndiName changes the config in between.
     */
    private String jndiName;
    private JmsManagedConnectionFactory mcf;
    /**
     * The pool and manager are created on the first start only and reused on restarts, where only
     * their settings are applied again.
     */
    private ConnectionPool cxPool;
    private ConnectionManagerImpl cxManager;
    /**
     * Set in startService and cleared to null in stopService and removeService.
     */
    private MQConnectionFactory clientCF;
    private JmsConnectionFactory serverCF;
    /**
     * Captured at construction; getObjectName returns it regardless of the name proposed at
     * registration.
     */
    private ObjectName initObjectName;

    public JMSResource(ResourceManager registry, T config) {
	super("JMSResource", config.getName());
	String name = config.getName();
	// A null or empty name, for example "", is rejected after the superclass constructor has
	// already run with it.
	if (name == null || name.length() == 0)
	    throw new IllegalArgumentException("Invalid connection factory name");
	this.registry = registry;
	this.config = config;
	this.initObjectName = config.getObjectName();
    }

    @Override
    protected ObjectName getObjectName(MBeanServer mbs, ObjectName name) {
	// Ignores the proposed name so the MBean is always registered under the object name from the
	// config.
	return initObjectName;
    }

    @Override
    public String getMQType() {
        return ResourceType.ConnectionFactory.toString();
    }

    @Override
    public String getName() {
	return config.getName();
    }

    @Override
    public T getConfig() {
	return config;
    }

    public boolean isModified() {
	return isModified;
    }

    public void setModified(boolean value) {
	this.isModified = value;
    }

    @Override
    public String getDescription() {
        return config.getDescription();
    }

    @Override
    public void setDescription(String value) {
	// Each setter reads the old value first so the notification carries both values; like most
	// setters here, it notifies even when the value is unchanged.
	String oldValue = config.getDescription();
	config.setDescription(value);
	isModified = true;
	sendAttributeChangeNotification("Description", "java.lang.String", oldValue, value);
    }

    @Override
    public String getJndiName() {
        String jndiName = config.getJndiName();
	// An empty JNDI name falls back to the resource name: name "cf1" with JNDI name "" gives
	// "cf1".
	if (StringUtils.isEmpty(jndiName))
	    jndiName = getName();
	return jndiName;
    }

    @Override
    public void setJndiName(String value) {
	String oldValue = config.getJndiName();
	config.setJndiName(value);
	isModified = true;
	sendAttributeChangeNotification("JndiName", "java.lang.String", oldValue, value);
    }

    @Override
    public String getServerName() {
	return config.getServerName();
    }

    @Override
    public void setServerName(String value) {
	String oldValue = config.getServerName();
	config.setServerName(value);
	isModified = true;
	sendAttributeChangeNotification("ServerName", "java.lang.String", oldValue, value);
    }

    @Override
    public int getServerPort() {
	return config.getServerPort();
    }

    @Override
    public void setServerPort(int value) {
	int oldValue = config.getServerPort();
	config.setServerPort(value);
	isModified = true;
	sendAttributeChangeNotification("ServerPort", "java.lang.Integer", oldValue, value);
    }

    @Override
    public boolean getSecure() {
	return config.getSecure();
    }

    @Override
    public void setSecure(boolean value) {
	boolean oldValue = config.getSecure();
	config.setSecure(value);
	isModified = true;
	sendAttributeChangeNotification("Secure", "java.lang.Boolean", oldValue, value);
    }

    @Override
    public boolean getAnonymous() {
	return config.getAnonymous();
    }

    @Override
    public void setAnonymous(boolean value) {
	boolean oldValue = config.getAnonymous();
	config.setAnonymous(value);
	isModified = true;
	sendAttributeChangeNotification("Anonymous", "java.lang.Boolean", oldValue, value);
    }

    @Override
    public String getUserName() {
	return config.getUserName();
    }

    @Override
    public void setUserName(String value) {
	String oldValue = config.getUserName();
	config.setUserName(value);
	isModified = true;
	sendAttributeChangeNotification("UserName", "java.lang.String", oldValue, value);
    }

    @Override
    public String getPassword() {
	return config.getPassword();
    }

    @Override
    public void setPassword(String value) {
	String oldValue = config.getPassword();
	config.setPassword(value);
	isModified = true;
	sendAttributeChangeNotification("Password", "java.lang.String", oldValue, value);
    }

    @Override
    public String getClientID() {
	return config.getClientID();
    }

    @Override
    public void setClientID(String value) {
	String oldValue = config.getClientID();
	config.setClientID(value);
	isModified = true;
	sendAttributeChangeNotification("ClientID", "java.lang.String", oldValue, value);
    }

    @Override
    public String getServerChannel() {
	return config.getServerChannel();
    }

    @Override
    public void setServerChannel(String value) {
	String oldValue = config.getServerChannel();
	config.setServerChannel(value);
	isModified = true;
	sendAttributeChangeNotification("ServerChannel", "java.lang.String", oldValue, value);
    }

    @Override
    public int getDefaultDeliveryMode() {
	return config.getDefaultDeliveryMode();
    }

    @Override
    public void setDefaultDeliveryMode(int value) {
	int oldValue = config.getDefaultDeliveryMode();
	config.setDefaultDeliveryMode(value);
	isModified = true;
	sendAttributeChangeNotification("DefaultDeliveryMode", "java.lang.Integer", oldValue, value);
    }

    @Override
    public int getDefaultPriority() {
	return config.getDefaultPriority();
    }

    @Override
    public void setDefaultPriority(int value) {
	int oldValue = config.getDefaultPriority();
	config.setDefaultPriority(value);
	isModified = true;
	sendAttributeChangeNotification("DefaultPriority", "java.lang.Integer", oldValue, value);
    }

    @Override
    public void setMaxMessageSize(int value) {
	int oldValue = config.getMaxMessageSize();
	// Unlike most setters, this one changes nothing and sends no notification when the value is
	// unchanged.
	if (oldValue != value) {
	    config.setMaxMessageSize(value);
	    isModified = true;
	    sendAttributeChangeNotification("MaxMessageSize", oldValue, value);
	}
    }

    @Override
    public int getMaxMessageSize() {
	return config.getMaxMessageSize();
    }

    @Override
    public long getDefaultTimeToLive() {
	return config.getDefaultTimeToLive();
    }

    @Override
    public void setDefaultTimeToLive(long value) {
	long oldValue = config.getDefaultTimeToLive();
	config.setDefaultTimeToLive(value);
	isModified = true;
	sendAttributeChangeNotification("DefaultTimeToLive", "java.lang.Long", oldValue, value);
    }

    @Override
    public int getIdleTimeout() {
        return config.getIdleTimeout();
    }

    @Override
    public void setIdleTimeout(int value) {
	int oldValue = config.getIdleTimeout();
	config.setIdleTimeout(value);
	isModified = true;
	sendAttributeChangeNotification("IdleTimeout", "java.lang.Integer", oldValue, value);
    }

    @Override
    public int getMinWaitTime() {
	return config.getMinWaitTime();
    }

    @Override
    public void setMinWaitTime(int value) {
	int oldValue = config.getMinWaitTime();
	config.setMinWaitTime(value);
	isModified = true;
	sendAttributeChangeNotification("MinWaitTime", "java.lang.Integer", oldValue, value);
    }

    @Override
    public int getMaxWaitTime() {
	return config.getMaxWaitTime();
    }

    @Override
    public void setMaxWaitTime(int value) {
	int oldValue = config.getMaxWaitTime();
	config.setMaxWaitTime(value);
	isModified = true;
	sendAttributeChangeNotification("MaxWaitTime", "java.lang.Integer", oldValue, value);
    }

    @Override
    public int getMinFreePoolSize() {
	return config.getMinFreePoolSize();
    }

    @Override
    public void setMinFreePoolSize(int value) {
	int oldValue = config.getMinFreePoolSize();
	config.setMinFreePoolSize(value);
	isModified = true;
	sendAttributeChangeNotification("MinFreePoolSize", "java.lang.Integer", oldValue, value);
    }

    @Override
    public int getMaxFreePoolSize() {
	return config.getMaxFreePoolSize();
    }

    @Override
    public void setMaxFreePoolSize(int value) {
	int oldValue = config.getMaxFreePoolSize();
	config.setMaxFreePoolSize(value);
	isModified = true;
	sendAttributeChangeNotification("MaxFreePoolSize", "java.lang.Integer", oldValue, value);
    }

    @Override
    public int getMaxPoolSize() {
	return config.getMaxPoolSize();
    }

    @Override
    public void setMaxPoolSize(int value) {
	int oldValue = config.getMaxPoolSize();
	config.setMaxPoolSize(value);
	isModified = true;
	sendAttributeChangeNotification("MaxPoolSize", "java.lang.Integer", oldValue, value);
    }

    public ManagedConnectionFactory getManagedConnectionFactory() {
	return mcf;
    }

    public ConnectionManager getConnectionManager() {
	return cxManager;
    }

    public ConnectionFactory getClientConnectionFactory() {
	return (ConnectionFactory) clientCF;
    }

    public ConnectionFactory getServerConnectionFactory() {
	return serverCF;
    }

    @Override
    protected void startService() throws Exception {
	// Resolved once here, so the bind below and the unbind in stopService use the same name.
	jndiName = getJndiName();
	clientCF = createConnectionFactory(config);
	// Registered under the resource name; stopService removes it with the same name and factory.
	JMSServerChannelManager.getInstance().addConnectionFactory(getName(), clientCF);

	/*Create connection manager*/	
	mcf = new JmsManagedConnectionFactory((ConnectionFactory) clientCF);
	// The manager and pool exist only after the first start, so later starts skip creation and
	// only reconfigure them.
	if (cxManager == null) {
	    cxPool = new ConnectionPool();
	    cxManager = new ConnectionManagerImpl();
	    cxManager.setConnectionPool(cxPool);
	}
	cxManager.setJndiName(jndiName);
	cxManager.setTransactionSupportLevel("XATransaction");
	// Pool limits come from the config at start time, so setter changes reach the pool only
	// through a restart.
	cxPool.setIdleTimeout(config.getIdleTimeout());
	cxPool.setWaitTime(config.getMinWaitTime(), config.getMaxWaitTime());
	cxPool.setPoolSize(config.getMinFreePoolSize(),
			   config.getMaxFreePoolSize(),
			   config.getMaxPoolSize(), 0);
	// Started only after idle timeout, wait times and sizes are set.
	cxPool.start();

        /*Create server-side connection factory*/
	if (serverCF == null)
	    serverCF = new JmsConnectionFactory(this);

	/*Bind server-side connection factory to JNDI*/
	Context ctx = new InitialContext();
	// The server-side factory is bound, not the client factory; Context.bind fails if the name is
	// already bound.
	ctx.bind(jndiName, serverCF);
	// The registry hears about the config only if a setter changed it since the last start or
	// stop.
	if (isModified)
	    registry.resourceUpdated(config);
	isModified = false;
    }

    @Override
    protected void stopService() throws Exception {
	// The pool is stopped before the JNDI name is unbound and the client factory is removed from
	// the channel manager.
	cxPool.stop();
	// A missing binding is ignored and other naming errors are only logged, so the channel manager
	// cleanup and flag reset still run.
	if (!StringUtils.isEmpty(jndiName)) {
	    try {
		Context ctx = new InitialContext();
		ctx.unbind(jndiName);
	    } catch (NameNotFoundException e) {
		/* ignore */
	    } catch (NamingException e) {
		log.error("Unbind connection factory failed", e);
	    }
	}
	JMSServerChannelManager.getInstance().removeConnectionFactory(getName(), clientCF);
	// Cleared so that removeService skips the channel manager removal after a stop that reached
	// this line.
	clientCF = null;
	if (isModified)
	    registry.resourceUpdated(config);
	isModified = false;
    }

    @Override
    public synchronized void removeService() throws Exception {
	stop();
	// Runs only when clientCF is still set after stop(), so the factory is not removed from the
	// channel manager twice.
	if (clientCF != null) {
	    JMSServerChannelManager.getInstance().removeConnectionFactory(getName(), clientCF);
	}
	clientCF = null;

	MBeanServer mbs = getMBeanServer();
	// Unregisters only if still registered, so this step does not fail when the MBean is already
	// gone.
	if (mbs.isRegistered(config.getObjectName())) {
	    getMQMicroContainer().unregisterMBean(config.getObjectName());
	}
	// Notifies the ResourceManager singleton rather than the registry field passed to the
	// constructor.
	ResourceManager.getInstance().resourceRemoved(config);
	isModified = false;
    }

    /**
     * A non-empty server name selects the remote path; a null or empty one selects the local
     * server.
     */
    public static MQConnectionFactory createConnectionFactory(ConnectionFactoryConfig config)
	throws JMSException {
	/*
	 * A configured server name selects a remote server;
	 * otherwise the connection factory uses the local server.
	 */
	if (!StringUtils.isEmpty(config.getServerName()))
	    return createRemoteFactory(config);
	else
	    return createLocalFactory(config);
    }

    public static MQConnectionFactory createLocalFactory(ConnectionFactoryConfig config)
	throws JMSException {
	// A local factory needs a running MQServer instance; without one a JMSException is thrown.
	if (MQServer.getInstance() == null)
	    throw new JMSException("Cannot create local connection factory: " + config.getName());
	Muxer muxer = Muxer.getMuxer();
	InetAddress address = muxer.getBindAddress();
	int port;
	// The plain port is used unless secure is set; a secure factory needs SSL enabled on the muxer
	// and uses its secure port.
	if (!config.getSecure()) {
	    port = muxer.getPort();
	} else {
	    if (!muxer.isSSLEnabled())
		throw new JMSException("SSL is disabled for this server");
	    port = muxer.getSecurePort();
	}
	MQConnectionFactory factory;
	try {
	    // The configured class must have a public constructor taking (InetAddress, int) and must
	    // be an MQConnectionFactory; any failure, including the cast, becomes a JMSException.
	    factory = (MQConnectionFactory) Class.forName(config.getXAConnectionFactoryName())
				.getConstructor(InetAddress.class, Integer.TYPE)
				.newInstance(new Object[]{address, port});
	} catch(Exception e) {
	    throw JMSExceptionConverter.createJMSExecption("The connection factory is not valid", e);
	}
	factory.setName(config.getName());
	// Only the local path sets the factory's name and JNDI name, using the same fallback to the
	// resource name as getJndiName.
	String jndiName = config.getJndiName();
	if (StringUtils.isEmpty(jndiName))
	    jndiName = config.getName();
	factory.setJndiName(jndiName);
	initFactory(factory, config);
	return  factory;
    }

    public static MQConnectionFactory createRemoteFactory(ConnectionFactoryConfig config) 
    	throws JMSException {
	InetAddress address;
	try {
            // The host name is resolved here; an unknown host is wrapped in a JMSException naming
            // the server.
            address = InetAddress.getByName(config.getServerName());
	} catch(UnknownHostException e) {
	    throw JMSExceptionConverter.createJMSExecption("Invalid server name: " + config.getServerName(), e);
	}
	int port = config.getServerPort();
	// A port of zero or less falls back to a default: port 0 with secure set gives 6889, and with
	// secure unset gives 6888.
	if (port <= 0) {
	    if (config.getSecure()) {
		port = 6889;
	    } else {
		port = 6888;
	    }
	}
	try {
	    MQConnectionFactory factory = (MQConnectionFactory)
		    Class.forName(config.getXAConnectionFactoryName())
			.getConstructor(InetAddress.class, Integer.TYPE)
			.newInstance(new Object[]{address, port});
	    // initFactory runs inside the try, so an exception from it is also reported as "The
	    // connection factory is not valid".
	    initFactory(factory,config);
	    return factory;
	} catch(Exception e) {
	    throw JMSExceptionConverter.createJMSExecption("The connection factory is not valid", e);
	}		
    }

    private static void initFactory(MQConnectionFactory factory,
					ConnectionFactoryConfig config) {
	// Copies only client-side settings; pool sizes, wait times and idle timeout go to the
	// connection pool in startService instead.
	factory.setSecure(config.getSecure());
	factory.setAnonymous(config.getAnonymous());
	factory.setUserName(config.getUserName());
	factory.setPassword(config.getPassword());
	factory.setClientID(config.getClientID());
	factory.setServerChannel(config.getServerChannel());
	factory.setDefaultDeliveryMode(config.getDefaultDeliveryMode());
	factory.setDefaultPriority(config.getDefaultPriority());
	factory.setDefaultTimeToLive(config.getDefaultTimeToLive());
	factory.setMaxMessageSize(config.getMaxMessageSize());
        factory.setCheckSumAlg(config.getCheckSumAlg());
    }

    @Override
    public String getCheckSumAlg() {
        return config.getCheckSumAlg();
    }

    @Override
    public void setCheckSumAlg(String value) {
	String oldValue = config.getCheckSumAlg();
	// StringUtils.isModified decides whether the value changed; if not, the config, the flag and
	// listeners are left alone.
	if (StringUtils.isModified(oldValue, value)) {
	    config.setCheckSumAlg(value);
	    isModified = true;
	    sendAttributeChangeNotification("CheckSumAlg", oldValue, value);
	}
    }
}
