/*
 * Keeps the broker's resource configurations (queues, topics, connection factories and others) in
 * memory, loaded from an XML file, and exposes each one as an MBean in the micro container. At
 * start-up, startService loads the file and registers a change listener with the config manager.
 * It then adds any missing reserved system queues, registers every config as an MBean and starts
 * them in a fixed order: destinations are started either in the calling thread or in parallel per
 * load group by DestinationLoader threads. Add and remove calls update the in-memory container and
 * signal the listener registration; a save writes a temporary file and moves it over the live one.
 * JNDI binds wait in delayBinds until a destination factory is set.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.EnumType;
import com.fensalor.mq.config.MQManagedResourceFactory;
import com.fensalor.mq.config.ManagedResourceFactory;
import com.fensalor.mq.config.base.ConfigChangedListener;
import com.fensalor.mq.config.base.ConfigChangedListenerRegistration;
import com.fensalor.mq.config.base.ConfigManager;
import com.fensalor.mq.config.base.ConfigManagerMBean;
import com.fensalor.mq.config.resource.AbstractResourceConfig;
import com.fensalor.mq.config.resource.DeadLetterQueueConfig;
import com.fensalor.mq.config.resource.DestinationConfig;
import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.ResourceConfigContainer;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.config.resource.TemplateQueueConfig;
import com.fensalor.mq.config.resource.TopicConfig;
import com.fensalor.mq.config.resource.TopicType;
import com.fensalor.mq.container.MQContainerException;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.queue.DestinationRef;
import com.fensalor.mq.server.DestinationFactory;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Single manager for resource configs and their MBeans; the constructor publishes itself through
 * the static instance.
 */
public final class ResourceManager extends MQManager implements ResourceManagerMBean, DestinationManagerMBean {
    private static final long serialVersionUID = 8753860893695144174L;

    /**
     * Null until setDestinationFactory is called; while null, bind queues names instead of binding
     * them.
     */
    private DestinationFactory destinationFactory;

    /**
     * In-memory configs keyed by resource type and then by name; this container is what
     * saveMQResourceConfig writes out.
     */
    private ResourceConfigContainer resourceCfg;

    /**
     * Turns a config into a registered managed MBean; it is built with a reference to this
     * manager.
     */
    private ManagedResourceFactory resourceFc;

    /**
     * Read only by startService, which falls back to MQ_RESOURCE_CONFIG_FILE when it is null, so
     * it must be set before start to take effect.
     */
    private String resourceFile;

    private static final String MQ_RESOURCE_CONFIG_FILE = "config/mq_resource.xml";
    /**
     * Target of resourceCfg.save before the file is moved over resourceCfgFile.
     */
    private static final String TMP_RESOURCE_CONFIG_FILE = "config/mq_resource.tmp";

    /**
     * Resolved in startService; it stays null until then, and saving before start has no live file
     * to move onto.
     */
    private File resourceCfgFile;

    /**
     * JNDI name to destination ref, waiting for a factory; it is touched only inside the
     * synchronized bind and setDestinationFactory.
     */
    private Map<String, DestinationRef> delayBinds = Utils.newMap();

    /**
     * Holds the most recently constructed manager, or null if none was built yet.
     */
    private static ResourceManager instance;

    private ConfigManager configMgr;

    /**
     * Null until startService registers it; addResource, both removeResource forms and
     * registerMBean dereference it, so they require start-up to have reached that point.
     */
    private ConfigChangedListenerRegistration listener;

    public ResourceManager() {
        super("MQResourceManager");
        resourceFc = new MQManagedResourceFactory(this);
        instance = this;
        resourceCfg = new ResourceConfigContainer();
    }

    public static final ResourceManager getInstance() {
        return instance;
    }

    /**
     * Both arguments are ignored; the MBean is always registered under the fixed OBJECT_NAME.
     */
    protected ObjectName getObjectName(MBeanServer mbs, ObjectName name) throws Exception {
        return OBJECT_NAME;
    }

    /**
     * The flag only switches between the system-resource and ordinary-resource queries; both
     * return the matching names as an array.
     */
    public ObjectName[] getQueues(QueueType queueType, boolean systemResource) {
        if (systemResource) {
            Set set = MBeanUtils.querySystemResourceObjectName(ResourceType.Queue, queueType, null, getMBeanServer());
            return (ObjectName[]) set.toArray(new ObjectName[set.size()]);
        } else {
            Set set = MBeanUtils.queryResourceObjectName(ResourceType.Queue, queueType, null, getMBeanServer());
            return (ObjectName[]) set.toArray(new ObjectName[set.size()]);
        }
    }

    /**
     * Makes sure the three reserved system queues exist with the required queue type. A reserved
     * name configured with the wrong type, or the event topic configured with a non-publisher
     * type, throws and aborts start-up. Each reserved queue that is absent gets a default config
     * through addResource, which also signals the change listener.
     */
    void checkAndAdd() throws Exception {
        boolean deadLetterQueueFound = false;
        boolean templateQueueFound = false;
        boolean temporaryQueueFound = false;
        boolean publisherTopicFound = false;

        // Null when the file has no queues at all, in which case all three defaults are added
        // below.
        Map<String, ResourceConfig> map = getResources().get(ResourceType.Queue);

        if (map != null) {
            for (Map.Entry<String, ResourceConfig> e : map.entrySet()) {
                QueueConfig qc = (QueueConfig) e.getValue();

                if (e.getKey().equals("SYSTEM.Queue.DeadLetter.DeadLetterQueue")) {
                    if (qc.getQueueType().equals(QueueType.DeadLetter)) {
                        deadLetterQueueFound = true;
                    } else {
                        throw new Exception("SYSTEM.Queue.DeadLetter.DeadLetterQueue"
                                + " should be of QueueType " + QueueType.DeadLetter);
                    }
                } else if (e.getKey().equals("SYSTEM.Queue.Template.templateQueue")) {
                    if (qc.getQueueType().equals(QueueType.Template)) {
                        templateQueueFound = true;
                    } else {
                        throw new Exception("SYSTEM.Queue.Template.templateQueue" + " should be of QueueType "
                                + QueueType.Template);
                    }

                } else if (e.getKey().equals("SYSTEM.Queue.Template.temporaryQueue")) {
                    if (qc.getQueueType() == QueueType.Template) {
                        temporaryQueueFound = true;
                    } else {
                        throw new Exception("SYSTEM.Queue.Template.temporaryQueue" + " should be of QueueType "
                                + QueueType.Template);
                    }
                }
            }
        }

        if (!deadLetterQueueFound) {
            log.warning("SYSTEM.Queue.DeadLetter.DeadLetterQueue"
                    + " not configured,ResoruceManager is generating a default configuration");
            addResource(new DeadLetterQueueConfig("SYSTEM.Queue.DeadLetter.DeadLetterQueue"));
        }

        if (!templateQueueFound) {
            log.warning("SYSTEM.Queue.Template.templateQueue"
                    + " not configured,ResoruceManager is generating a default configuration");
            addResource(new TemplateQueueConfig("SYSTEM.Queue.Template.templateQueue"));
        }

        if (!temporaryQueueFound) {
            log.warning("SYSTEM.Queue.Template.temporaryQueue"
                    + " not configured,ResoruceManager is generating a default configuration");
            TemplateQueueConfig templateQueueConfig = new TemplateQueueConfig("SYSTEM.Queue.Template.temporaryQueue");
            // The temporary-queue default differs from the template-queue default only by this
            // store provider.
            templateQueueConfig.setStoreProviderName("default-temp-store-provider");
            addResource(templateQueueConfig);
        }

        Map<String, ResourceConfig> topicsMap = getResources().get(ResourceType.Topic);

        if (topicsMap != null) {
            for (Map.Entry<String, ResourceConfig> e : topicsMap.entrySet()) {
                TopicConfig tc = (TopicConfig) e.getValue();

                if (e.getKey().equals("SYSTEM.Topic.Publisher.EventTopic")) {
                    if (tc.getTopicType().equals(TopicType.Publisher)) {
                        publisherTopicFound = true;
                    } else {
                        throw new Exception("SYSTEM.Topic.Publisher.EventTopic" + " should be of TopicType "
                                + TopicType.Publisher);
                    }
                }
            }
        }
    }

    /**
     * The order matters: load, listen, complete defaults, register all, then start in groups. Each
     * start step relies on the MBeans registered before it.
     */
    protected void startService() throws Exception {
        if (resourceFile == null) {
            resourceFile = MQ_RESOURCE_CONFIG_FILE;
        }

        // Resolved from the same name as the loaded file, so saves overwrite the file that was
        // read.
        resourceCfgFile = Config.getFile(resourceFile);
        loadConfig(resourceFile);

        configMgr = getMQMicroContainer().getMBeanInterface(ConfigManagerMBean.OBJECT_NAME, ConfigManager.class);

        // Must come before checkAndAdd, because addResource calls triggerChanged on this
        // registration.
        listener = configMgr.registerConfigChangedListener(new ResourceConfigChangedListener());

        checkAndAdd();

        // Every config is registered before any is started, so start-up code can look up other
        // resources by name.
        registerResource();

        // System resources (reserved queues and the like) start first.
        for (ResourceConfig config : listResource(new ResourceFilter() {
            private static final long serialVersionUID = 1L;

            public boolean accept(ResourceConfig config) {
                return config.isSystemResource();
            }
        })) {
            getMQMicroContainer().startMBean(config.getObjectName());
        }
        getMQMicroContainer().startMBean(MBeanUtils.queryResourceObjectName(ResourceType.Topic, null, null, getMBeanServer()));
        // Queues and topics that belong to parallel load groups are started here, possibly on
        // several threads.
        startManagedDestinations();

        getMQMicroContainer().startMBean(
                MBeanUtils.queryResourceObjectName(ResourceType.ConnectionFactory, null, getMBeanServer()));

        // A last pass over every configured resource of every type, covering those not started by
        // the targeted calls above.
        startResource();
    }

    /**
     * Saves the whole config file on each change. A failure is only logged, so the in-memory
     * change that caused it still stands.
     */
    class ResourceConfigChangedListener implements ConfigChangedListener {
        public void onChanged() {
            try {
                saveMQResourceConfig();
            } catch (Throwable e) {
                log.error("save resource file failed ", e);
            }
        }
    }

    /**
     * Stops resources before unregistering them, then cancels the listener. The null checks cover
     * a start that failed before the listener was registered.
     */
    protected void stopService() throws Exception {
        stopResource();
        getMQMicroContainer().stopMBean(MBeanUtils.queryObjectName(MQType.Manager, null, getMBeanServer()));
        getMQMicroContainer().stopMBean(MBeanUtils.querySystemResourceObjectName(null, null, null, getMBeanServer()));
        unregisterResource();
        if (listener != null && configMgr != null) {
            configMgr.cancel(listener);
        }
    }

    /**
     * Tolerates configs whose MBean was never registered.
     */
    private void unregisterResource() throws MQContainerException {
        Iterator<Map<String, ResourceConfig>> iter = getResources().values().iterator();
        while (iter.hasNext()) {
            for (ResourceConfig config : iter.next().values()) {
                getMQMicroContainer().unregisterMBeanIfPresent(config.getObjectName());
            }
        }
    }

    /**
     * The first failing stop propagates and leaves the remaining resources running.
     */
    private void stopResource() throws MQContainerException {
        Iterator<Map<String, ResourceConfig>> iter = getResources().values().iterator();
        while (iter.hasNext()) {
            for (ResourceConfig config : iter.next().values()) {
                try {
                    getMQMicroContainer().stopMBean(config.getObjectName());
                } catch (MQContainerException ex) {
                    throw ex;
                }
            }
        }
    }

    private void startResource() throws MQContainerException {
        Iterator<Map<String, ResourceConfig>> iter = getResources().values().iterator();
        while (iter.hasNext()) {
            for (ResourceConfig config : iter.next().values()) {
                try {
                    getMQMicroContainer().startMBean(config.getObjectName());
                } catch (MQContainerException ex) {
                    throw ex;
                }
            }
        }
    }

    /**
     * Only durable configs are taken out of the stored configuration and their MBeans removed;
     * non-durable ones are left as they are.
     */
    public void resourceRemoved(ResourceConfig config) throws Exception {
        if (config.isDurable()) {
            removeResource(config);
        }
    }

    /**
     * Each config in every type map is handed to the managed resource factory, which creates and
     * registers its MBean.
     */
    private void registerResource() throws Exception {
        Iterator<Map<String, ResourceConfig>> iter = getResources().values().iterator();
        while (iter.hasNext()) {
            for (ResourceConfig config : iter.next().values()) {
                resourceFc.registerMBean(config);
            }
        }
    }

    @SuppressWarnings("all")
    private void loadConfig(String fileName) throws Exception {
        File file = Config.getFile(fileName);
        if (!file.exists() || !file.isFile()) {
            throw new IllegalArgumentException("Failed to find the mq-resource-config file:" + file.getAbsolutePath());
        }
        resourceCfg.parse(file);
    }

    /**
     * Queries all destination MBeans, looks each one up by its "name" key under the given type,
     * and appends DestinationConfig entries to the list for their parallel load group. Names with
     * no config of that type are skipped. Example: queues A and B in group g1 and topic T in g2
     * give {g1:[A,B], g2:[T]}.
     */
    private void groupDestinations(String resource, ResourceType type, Map<String, List<ObjectName>> groups) {
        Set<ObjectName> names = MBeanUtils.queryDestinationObjectName(null, getMBeanServer());
        for (ObjectName name : names) {
            ResourceConfig config = getResource(type, name.getKeyProperty("name"));
            if (config instanceof DestinationConfig) {
                String groupName = ((DestinationConfig) config).getParallelLoadGroup();
                if (groups.containsKey(groupName)) {
                    groups.get(groupName).add(name);
                } else {
                    List<ObjectName> newList = new ArrayList<ObjectName>();
                    newList.add(name);
                    groups.put(groupName, newList);
                }
            }
        }
    }

    public ManagedResourceFactory getManagedResourceFactory() {
        return this.resourceFc;
    }

    /**
     * Flushes every pending bind through the new factory into JNDI before storing it. If a bind
     * throws NamingException, the pending map is kept and the factory is not set. Passing null
     * keeps pending binds queued.
     */
    public synchronized void setDestinationFactory(DestinationFactory destinationFactory) throws Exception {
        if (destinationFactory != null) {
            InitialContext appCtx = new InitialContext();
            for (String name : delayBinds.keySet()) {
                appCtx.bind(name, destinationFactory.createDestination(delayBinds.get(name)));
            }
            delayBinds.clear();
        }
        this.destinationFactory = destinationFactory;
    }

    public DestinationFactory getDestinationFactory() {
        return this.destinationFactory;
    }

    /**
     * With exactly one group, all queues and then all topics are started in this thread. Otherwise
     * one DestinationLoader per group runs in parallel, and this thread waits until every group
     * has reported. Example: three groups set expectGroupNumber to 3; each loader increments the
     * counter, and the loader that brings it to 3 wakes this thread. With no groups,
     * expectGroupNumber is 0, isDone is already true and no thread is started.
     */
    private void startManagedDestinations() throws Exception {
        Map<String, List<ObjectName>> groups = Utils.newMap();
        groupDestinations("Queue", ResourceType.Queue, groups);
        groupDestinations("Topic", ResourceType.Topic, groups);
        if (groups.size() == 1) {
            getMQMicroContainer().startMBean(
                    MBeanUtils.queryResourceObjectName(ResourceType.Queue, null, getMBeanServer()));
            getMQMicroContainer().startMBean(
                    MBeanUtils.queryResourceObjectName(ResourceType.Topic, null, getMBeanServer()));
        } else {
            Set<String> groupNames = groups.keySet();
            // These statics are shared by every loader, so they are set before any thread starts.
            DestinationLoader.mbServer = getMQMicroContainer();
            DestinationLoader.mqresourceMgr = this;
            DestinationLoader.expectGroupNumber = groupNames.size();
            // The counter is reset for this batch before any loader can increment it.
            DestinationLoader.loadedGroupNumber = 0;
            DestinationLoader[] loaders = new DestinationLoader[groupNames.size()];
            int pos = 0;
            for (String groupName : groupNames) {
                List<ObjectName> groupObjNames = groups.get(groupName);
                DestinationLoader loader = new DestinationLoader(groupObjNames, "Thread of Load group " + groupName);
                loader.start();
                loaders[pos++] = loader;
            }
            // the loaders notify this manager once the last group has been started
            synchronized (this) {
                // Testing the condition before each wait covers loaders that finished before this
                // thread reached wait, as well as spurious wake-ups.
                while (!DestinationLoader.isDone()) {
                    wait();
                }
            }

            // Failures are checked only after every group has finished; the first one in loader
            // order is rethrown.
            for (DestinationLoader loader : loaders) {
                if (loader.getException() != null) {
                    throw loader.getException();
                }
            }
        }
    }

    public String getResourceFile() {
        return resourceFile;
    }

    public void setResourceFile(String resourceFile) {
        this.resourceFile = resourceFile;
    }

    /**
     * Stores or replaces the config, then signals the change so the file can be rewritten.
     */
    public void addResource(ResourceConfig config) {
        resourceCfg.addConfig(config);
        listener.triggerChanged(true);
    }

    /**
     * The MBean is removed whenever it is registered, even if the container did not hold the
     * config. The change signal and the per-MBean listener removal happen only when a stored
     * config was actually removed.
     */
    public void removeResource(ResourceConfig config) throws Exception {
        Object mResult = null;
        ResourceConfig preConfig = resourceCfg.removeConfig(config);
        if (getMQMicroContainer().isRegistered(config.getObjectName())) {
            getMQMicroContainer().removeMBean(config.getObjectName());
        }
        if (preConfig != null) {
            listener.triggerChanged(true);
            listener.removeConfigChangedListener(config.getObjectName());
        }
    }

    /**
     * The whole type map is removed first, so each removeResource call below finds nothing stored
     * and only removes the MBean. A single change signal follows when at least one config was
     * removed.
     */
    public void removeResources(ResourceType type) throws Exception {
        Object mResult = null;
        Map<String, ResourceConfig> preConfig = resourceCfg.removeConfig(type);
        for (ResourceConfig config : preConfig.values()) {
            removeResource(config);
        }
        if (preConfig != null && preConfig.size() > 0) {
            listener.triggerChanged(true);
        }
    }

    /**
     * An unknown type or name removes nothing and sends no signal.
     */
    public void removeResource(ResourceType type, String name) throws Exception {
        Object mResult = null;
        ResourceConfig preConfig = resourceCfg.removeConfig(type, name);
        if (preConfig != null && getMQMicroContainer().isRegistered(preConfig.getObjectName())) {
            getMQMicroContainer().removeMBean(preConfig.getObjectName());
        }
        if (preConfig != null) {
            listener.triggerChanged(true);
        }
    }

    /**
     * Outer keys are resource types; inner maps go from name to config.
     */
    public Map<Object, Map<String, ResourceConfig>> getResources() {
        return resourceCfg.getConfigs();
    }

    public Map<String, ResourceConfig> getResources(ResourceType type) {
        return resourceCfg.getConfigs(type);
    }

    public ResourceConfig getResource(ResourceType type, String name) {
        return resourceCfg.getConfig(type, name);
    }

    /**
     * Writes to a temporary file first, then moves it over the live file, so a failed save
     * leaves the old file untouched; the return value is then false.
     */
    public boolean saveMQResourceConfig() throws Exception {
        // Only a failed move yields false; an exception while writing the temporary file
        // propagates to the caller.
        File tmpFile = Config.getFile(TMP_RESOURCE_CONFIG_FILE);
        resourceCfg.save(tmpFile);
        boolean saved = true;
        try {
            Files.move(tmpFile.toPath(), resourceCfgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            saved = false;
        }
        if (!saved) {
            log.warning("can not re-write the mq-resource configuration file.");
        }
        return saved;
    }

    /**
     * Returns the first name the query's set yields, or null when nothing matches.
     */
    public ObjectName getResource(String name) {
        Set ons = MBeanUtils.queryResourceObjectName(null, name, getMBeanServer());
        return ons.size() > 0 ? ((ObjectName[]) ons.toArray(new ObjectName[ons.size()]))[0] : null;
    }

    /**
     * Validates, rejects a name that is already registered, stores the config if it is durable,
     * then registers and starts the MBean. A non-durable resource exists only as a running MBean.
     */
    public ObjectName createResource(ResourceConfig config) throws Exception {
        config.validate();
        if (getMQMicroContainer().isRegistered(config.getObjectName())) {
            throw new InstanceAlreadyExistsException(config.getObjectName().toString());
        }

        resourceUpdated(config);

        // Started as the resources loaded from the file are.
        ObjectName name = resourceFc.registerMBean(config).getObjectName();
        getMQMicroContainer().startMBean(name);
        return name;
    }

    public void resourceUpdated(ResourceConfig config) throws Exception {
        if (config.isDurable()) {
            addResource(config);
        }
    }

    /**
     * Looks up by the argument's type and name and returns the stored instance, not the argument,
     * or null.
     */
    public <T extends ResourceConfig> T viewResource(T config) {
        ResourceConfig rc = getResource(config.getType(), config.getName());
        return rc == null ? null : (T) rc;
    }

    /**
     * Builds a new list holding every stored config of the type, cast to the caller's element
     * type.
     */
    public <T extends ResourceConfig> List<T> listResource(ResourceType type) throws Exception {
        Map<String, ResourceConfig> map = getResources(type);
        List<T> list = new ArrayList<T>();
        for (ResourceConfig rc : map.values()) {
            try {
                list.add((T) rc);
            } catch (ClassCastException cce) {
                throw new Exception("type " + type + " is not associated with  " + rc.getClass().getName(), cce);
            }
        }
        return list;
    }

    /**
     * Without a factory the ref is queued, and a second bind of the same name replaces the queued
     * ref. Being synchronized with setDestinationFactory means no bind can fall between the flush
     * and the assignment.
     */
    public synchronized void bind(String name, DestinationRef dr) throws NamingException {
        if (destinationFactory == null) {
            delayBinds.put(name, dr);
        } else {
            (new InitialContext()).bind(name, destinationFactory.createDestination(dr));
        }
    }

    /**
     * Calls the MBean's no-argument stop operation through the container, by the config's object
     * name.
     */
    public void stopResource(ResourceConfig config) throws Exception {
        getMQMicroContainer().invoke(config.getObjectName(), "stop", new Object[0], new String[0]);
    }

    public void startResource(ResourceConfig config) throws Exception {
        getMQMicroContainer().invoke(config.getObjectName(), "start", new Object[0], new String[0]);
    }

    public void restartResource(ResourceConfig config) throws Exception {
        getMQMicroContainer()
                .invoke(config.getObjectName(), "restart", new Object[0], new String[0]);
    }

    /**
     * Registers the MBean only if its name is free, then adds a change listener for the returned
     * object name.
     */
    public <T extends AbstractResourceConfig> ObjectInstance registerMBean(ManagedResource<T> mresource, ObjectName name)
            throws Exception {
        ObjectInstance oi = null;
        try {
            oi = getMQMicroContainer().registerMBeanIfAbsent(mresource, name);
            listener.addConfigChangedListener(oi.getObjectName());
        } catch (Exception e) {
            throw e;
        }
        return oi;
    }

    /**
     * Uses the config's object name as a query pattern and calls clearAllMessages on each match.
     * It returns the count reported by the last MBean invoked, parsed from its string form, or 0
     * when nothing matched. Any failure is wrapped in MQContainerException.
     */
    public int clearAllMessages(DestinationConfig dc) throws MQContainerException {
        Set<ObjectName> sets = getMQMicroContainer().queryNames(dc.getObjectName(), null);
        Object mResult = null;
        for (ObjectName on : sets) {
            try {
                mResult = getMQMicroContainer().invoke(on, "clearAllMessages", new Object[0], new String[0]);
            } catch (Exception e) {
                throw new MQContainerException(e);
            }
        }
        return mResult != null ? Integer.valueOf(mResult.toString()).intValue() : 0;
    }

    /**
     * Starts one load group's MBeans in list order on its own thread. The static fields are shared
     * by all loaders of the current batch.
     */
    private static class DestinationLoader extends Thread {
        /**
         * Reset before each batch of loaders is started, so the equality test against
         * expectGroupNumber counts only the current batch.
         */
        private volatile static int loadedGroupNumber = 0;
        public static int expectGroupNumber;
        public static MBeanServer mbServer;
        public static ResourceManager mqresourceMgr;

        private List<ObjectName> groupObjectNames;
        /**
         * Set by the first failing start; the rest of that group is then skipped.
         */
        private Exception exception;

        public DestinationLoader(List<ObjectName> groupObjNames, String name) {
            super(name);
            this.groupObjectNames = groupObjNames;
        }

        /**
         * The finally block counts the group even on failure, so the waiting manager is always
         * woken.
         */
        public void run() {
            try {
                for (ObjectName oname : groupObjectNames) {
                    mbServer.invoke(oname, "start", new Object[0], new String[0]);
                }
            } catch (Exception e) {
                synchronized (this) {
                    this.exception = e;
                }
            } finally {

                synchronized (getClass()) {
                    loadedGroupNumber++;
                }

                // Notifies under the manager's monitor, which the waiting thread holds while it
                // tests isDone.
                synchronized (mqresourceMgr) {
                    if (loadedGroupNumber == expectGroupNumber) {
                        mqresourceMgr.notifyAll();
                    }
                }
            }
        }

        public static synchronized boolean isDone() {
            return loadedGroupNumber == expectGroupNumber;
        }

        public synchronized Exception getException() {
            return this.exception;
        }
    }

    /**
     * Walks MBeans matching the type and name and returns the first ManagedDestination that
     * reports managing dest. Lookups that throw are skipped, and null is returned when none
     * matches.
     */
    public ManagedDestinationMBean findDestinationMBean(AMQDestination dest, ResourceType resType, String name) {
        ManagedDestinationMBean mdm = null;
        Set<ObjectName> names = MBeanUtils.queryResourceObjectName(resType, name, getMBeanServer());
        for (ObjectName objectName : names) {
            try {
                mdm = getMQMicroContainer().getMBeanInterface(objectName, ManagedDestinationMBean.class);
            } catch (MQContainerException ex) {
                mdm = null;
                continue;
            }
            if ((mdm instanceof ManagedDestination)) {
                if (((ManagedDestination) mdm).isDestinationManaged(dest)) {
                    break;
                }
            }
            mdm = null;
        }
        return mdm;
    }

    /**
     * A null subtype makes the count queries below match every subtype.
     */
    public EnumType getSubType() {
        return null;
    }

    /**
     * Counts registered MBeans of the Resource type, not stored configs.
     */
    public int getResourceCount() {
        return MBeanUtils.queryObjectName(MQType.Resource, getSubType(), null, getMBeanServer()).size();
    }

    public int getSystemResourceCount() {
        return MBeanUtils.queryObjectName(MQType.SystemResource, getSubType(), null, getMBeanServer()).size();
    }

    /**
     * Walks every type map and keeps the configs the filter accepts, in iteration order.
     */
    public List<ResourceConfig> listResource(ResourceFilter filter) {
        List list = new LinkedList<ResourceConfig>();
        Iterator iter = getResources().values().iterator();
        while (iter.hasNext()) {
            for (Object o : ((Map) iter.next()).values()) {
                ResourceConfig config = (ResourceConfig) o;
                if (filter.accept(config)) {
                    list.add(config);
                }
            }
        }
        return list;
    }

    public ObjectName[] getResources(ResourceType type, EnumType subType, String search, Boolean filter) {
        Set rnames = MBeanUtils.queryResourceObjectName(type, subType, search, filter, getMBeanServer());
        return (ObjectName[]) rnames.toArray(new ObjectName[rnames.size()]);
    }

    /**
     * Asks the destination's MBean, through its proxy interface, for its current message count.
     */
    public long size(DestinationConfig config) throws Exception {
        return getMQMicroContainer().getMBeanInterface(config.getObjectName(), ManagedDestinationMBean.class)
                .getMessageCount();
    }

}
