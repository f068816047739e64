/*
 * Runs the JMS server channel module, keeping channels by name and also a
 * name-to-connection-factory registry. On start it hands a config item to ConfigManager so the
 * configured XML file (Channels/Channel tags) is parsed into JMSServerChannel MBeans, which are
 * started and recorded in the map. It also installs a destination factory mapping DestinationRefs
 * to TopicImpl or QueueImpl and registers a JmsMessageProvider under ":jms". Channels can be
 * created, started, stopped and unregistered by name at runtime. Stopping reverses the provider
 * registration, clears the map and shuts down the config lifecycle.
 */
package com.fensalor.jms.channel;

import com.fensalor.connector.inflow.MessageProviderRegistry;
import com.fensalor.jms.adapter.JmsMessageProvider;
import com.fensalor.jms.destination.QueueImpl;
import com.fensalor.jms.destination.TopicImpl;
import com.fensalor.jms.server.JMSResource;
import com.fensalor.logging.Logger;
import com.fensalor.mq.channel.AbstractChannel;
import com.fensalor.mq.channel.ChannelManager;
import com.fensalor.mq.config.base.ConfigManager;
import com.fensalor.mq.config.base.ConfigManagerMBean;
import com.fensalor.mq.config.resource.ConnectionFactoryConfig;
import com.fensalor.mq.module.MQModuleActivator;
import com.fensalor.mq.module.MQModuleException;
import com.fensalor.mq.queue.DestinationRef;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.server.DefaultDtdDefination;
import com.fensalor.mq.server.DestinationFactory;
import com.fensalor.mq.server.DtdDefination;
import com.fensalor.mq.server.MQConfigItem;
import com.fensalor.mq.server.MQConfigLifecycle;
import com.fensalor.mq.server.MQConnectionFactory;
import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class JMSServerChannelManager extends ChannelManager implements MQModuleActivator, JMSServerChannelManagerMBean {
	/**
	 * Handed to the config item as the class to instantiate for each Channel element.
	 */
	public static final String JMSServerChannel_Class = JMSServerChannel.class.getName();

    /**
     * Keyed by channel name; registerChannel is synchronized so the duplicate check and the put
     * happen together.
     */
    private final Map<String, JMSServerChannel> channels;
    private MQConnectionFactory systemCF;
    /**
     * Every access goes through synchronized(factories), so the map needs no thread safety of its
     * own.
     */
    private final Map<String, MQConnectionFactory> factories;
    private static final String DEFAULT_CONFIGFILE = "config/mq_channel.xml";
    private JmsMessageProvider msgProvider;
    private String configFile = DEFAULT_CONFIGFILE;
    private MQConfigLifecycle configLifecycle;
    /**
     * Set by the constructor, so getInstance returns the most recently constructed manager, or
     * null before any exists.
     */
    private static JMSServerChannelManager instance;

    public final static JMSServerChannelManager getInstance() {
        return instance;
    }

    public JMSServerChannelManager() {
        super("JMSServerChannelManager");
        channels = new ConcurrentHashMap<String, JMSServerChannel>();
        factories = Utils.newMap();
        instance = this;
    }

    /**
     * Null and duplicate names throw before anything changes; the map entry is added before the
     * MBean is registered.
     */
    public synchronized void registerChannel(JMSServerChannel channel) throws Exception {
        String name = channel.getName();
        if (name == null)
            throw new Exception("Channel name can not be null");
        if (channels.containsKey(name))
            throw new Exception("duplicated Channel name " + name);
        channels.put(name, channel);
        getMQMicroContainer().registerMBeanIfAbsent(channel, channel.getObjectName());
    }

    public synchronized void unregisterChannel(String channelName) throws Exception {
        // Removed from the map first, then stopped directly.
        AbstractChannel channel = channels.remove(channelName);
        if (channel != null) {
            channel.stop();
            // Unregistered only after stop(), and only if the name was present.
            getMQMicroContainer().unregisterMBeanIfPresent(channel.getObjectName());
        }
    }

    protected void startService() throws Exception {
        loadConfig();
        // A null router name selects the one-argument constructor; otherwise the router is passed
        // as well, for both topics and queues.
        ResourceManager.getInstance().setDestinationFactory(new DestinationFactory() {
            public Object createDestination(DestinationRef ref) {
                String router =  ref.getRouterName();
                if (ref.isTopic()) {
                    return router == null ?
                            new TopicImpl(ref.getLocalName()) :
                                new TopicImpl(ref.getLocalName(), ref.getRouterName());
                } else {
                    return router == null ?
                            new QueueImpl(ref.getLocalName()) :
                                new QueueImpl(ref.getLocalName(), ref.getRouterName());
                }
            }
        });
        MessageProviderRegistry registry = MessageProviderRegistry.getInstance();
        this.msgProvider = JmsMessageProvider.newInstance(this);
        // The same ":jms" key is used by stopService to unregister this provider.
        registry.registerMessageProvider(":jms", msgProvider);
    }

    private void loadConfig() throws Exception {
        // The returned lifecycle is kept because stopService and preDeregister drive its shutdown.
        configLifecycle = getMQMicroContainer().getMBeanInterface(ConfigManagerMBean.OBJECT_NAME, ConfigManager.class)                 
                .registerMQConfigItem(new ServerChannelMQConfigItem());

        try {
            // Steps run as parse, create and register MBeans, start, then begin watching for
            // updates. Channels created here go into the map by direct put, bypassing
            // registerChannel's duplicate check.
            configLifecycle.parse();
            @SuppressWarnings("unchecked")
            List<ObjectInstance> list = configLifecycle.createAndRegister();
            configLifecycle.start();
            configLifecycle.startUpdate();

            for (ObjectInstance objectInstance : list) {
                JMSServerChannel channel = (JMSServerChannel)getMQMicroContainer().getManagedObject(objectInstance.getObjectName());
                channels.put(channel.getName(), channel);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    class ServerChannelMQConfigItem implements MQConfigItem {

        public DtdDefination getDtdDefination() {
            return new DefaultDtdDefination() {
                public String getItemTagName() {
                    return "Channel";
                }
                public String getRootTagName() {
                    return "Channels";
                }
            };
        }

        public String getFileName() {
            // Read at call time, so setConfigFile only takes effect if called before startService
            // loads the configuration.
            return configFile;
        }

        public Logger getLogger() {
            return JMSServerChannelManager.this.getLogger();
        }

        public String getClassName() {
            return JMSServerChannel_Class;
        }

    }

    protected void stopService() throws Exception {
        MessageProviderRegistry registry = MessageProviderRegistry.getInstance();
        registry.unregisterMessageProvider(":jms");
        // Provider removed and channels forgotten before the config lifecycle stops its updates
        // and its channels.
        channels.clear();
        configLifecycle.stopUpdate();
        configLifecycle.stop(true);
        preDeregister();
    }

    @Override
    public void preDeregister() throws Exception {
        // The null check and reset make a second call, e.g. after stopService already ran it, do
        // nothing.
        if (configLifecycle != null) {
            configLifecycle.unregister(true);
            configLifecycle.release();
            configLifecycle = null;
        }
    }

    public AbstractChannel getChannel(String channelName) {
        return channels.get(channelName);
    }

    public int getChannelCount() {
        return channels.size();
    }

    /**
     * A duplicate name throws from registerChannel before any attributes are applied; attributes
     * are set through the MBean server, so the channel must be registered first.
     */
    public synchronized void createChannel(String channelName, AttributeList attributelist) throws Exception {
        JMSServerChannel channel = new JMSServerChannel(channelName);
        registerChannel(channel);
        if (attributelist != null) {
            getMBeanServer().setAttributes(channel.getObjectName(), attributelist);
        }

    }

    /**
     * Unknown names are ignored silently, here and in stopChannel.
     */
    public void startChannel(String channelName) throws Exception {
        AbstractChannel channel = channels.get(channelName);
        if (channel != null) {
            channel.start();
        }
    }

    public void stopChannel(String channelName) {
        AbstractChannel channel = channels.get(channelName);
        if (channel != null) {
            channel.stop();
        }
    }

    public MQConnectionFactory getSystemConnectionFactory() throws MessageQueueException {
        // Created once and cached; later calls return the same factory.
        if (this.systemCF != null)
            return this.systemCF;

        // The current time in milliseconds is appended to the name, e.g.
        // "SYSTEM.CONNECTION_FACTORY_" followed by that number; the factory is also added to the
        // registry.
        final String factoryName = "SYSTEM.CONNECTION_FACTORY_" + System.currentTimeMillis();
        ConnectionFactoryConfig config = new ConnectionFactoryConfig(factoryName);
        config.setClientID("default");
        try {
            this.systemCF = JMSResource.createLocalFactory(config);
            addConnectionFactory(factoryName, this.systemCF);
        } catch (JMSException e) {
            // JMS failures are wrapped so callers only see MessageQueueException.
            throw new MessageQueueException(e);
        }
        return systemCF;
    }

    public void addConnectionFactory(String name, MQConnectionFactory connFactory) throws JMSException {
        synchronized (factories) {
            // A duplicate name throws and leaves the existing factory in place.
            if (factories.containsKey(name))
                throw new JMSException("Connection factory already exists: " + name);
            factories.put(name, connFactory);
        }
    }

    public void removeConnectionFactory(String name, MQConnectionFactory connFactory) {
        synchronized (factories) {
            // Compared by identity, so a caller holding an older factory cannot remove a different
            // one registered under the same name.
            if (factories.get(name) == connFactory)
                factories.remove(name);
        }
    }

    public MQConnectionFactory getConnectionFactory(String name) {
        synchronized (factories) {
            return factories.get(name);
        }
    }

    public int getActiveConnectionCount() {
        // Summed over the channels present at call time.
        int count = 0;
        for (JMSServerChannel channel : channels.values()) {
            count += channel.getConnectionCount();
        }
        return count;
    }

    public void shutdown() {
        try {
            // Failures are logged as a warning rather than thrown to the caller.
            stop();
        } catch (Exception e) {
            log.warning("Failed to shutdown the JMSServerChannel module.", e);
        }
    }

    /**
     * No work here; setup happens in startService.
     */
    public void startup() throws MQModuleException {
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
        return JMSServerChannelManagerMBean.OBJECT_NAME;
    }

    @Override
    public List<JMSServerChannelSnapshot> getServerChannels() {
        // One snapshot per map entry, pairing the channel's ObjectName with its key.
        List<JMSServerChannelSnapshot> result = new ArrayList<JMSServerChannelSnapshot>();
        Set<Entry<String, JMSServerChannel>> entrySet = channels.entrySet();
        for (Entry<String, JMSServerChannel> jmsServerChannel : entrySet) {
            result.add(new JMSServerChannelSnapshot(jmsServerChannel.getValue().getObjectName(), jmsServerChannel.getKey()));
        }
        return result;
    }

    @Override
    public String getConfigFile() {
        return this.configFile;
    }

    @Override
    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    @Override
    public ObjectName getObjectName(String channelName) {
        JMSServerChannel channel = channels.get(channelName);
        // Null for a name with no registered channel.
        if (channel != null) 
            return channel.getObjectName();
        return null;
    }

}
