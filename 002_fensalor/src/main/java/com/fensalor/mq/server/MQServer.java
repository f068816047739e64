/*
 * Runs the broker core's lifecycle and hands out its shared parts. startService reads the router
 * name from the bootstrap service and creates two daemon thread pools, a scheduled executor and a
 * daemon reader thread. On the first start it builds the transaction logger provider, the queue
 * registries, the topic manager, the topic registries and the cluster manager into one list,
 * registers each as an MBean, and then starts them in list order. stopService stops the client
 * event monitor, then the parts in reverse order, then the threads; preDeregister empties the list
 * so the next start builds new parts. Getters expose the parts and shared resources, and each
 * attribute setter sends a change notification only when its change check passes.
 */
package com.fensalor.mq.server;

import com.fensalor.mq.channel.MessageBinding;
import com.fensalor.mq.channel.MessageBindingChain;
import com.fensalor.mq.cluster.ClusterManager;
import com.fensalor.mq.config.event.ClientEventPolicyConfig;
import com.fensalor.mq.config.resource.DestinationConfig;
import com.fensalor.mq.config.resource.DynamicQueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.ResourceConfigContainer;
import com.fensalor.mq.config.resource.TemporaryQueueConfig;
import com.fensalor.mq.event.EventPolicyManager;
import com.fensalor.mq.event.client.ClientEventMonitor;
import com.fensalor.mq.event.client.ClientEventMonitorImpl;
import com.fensalor.mq.manager.MQManagedObject;
import com.fensalor.mq.manager.MQService;
import com.fensalor.mq.net.transfer.TransferQueueManager;
import com.fensalor.mq.queue.ClusterTransmitQueueManager;
import com.fensalor.mq.queue.DynamicQueueManager;
import com.fensalor.mq.queue.ForwardQueueManager;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.LocalQueueManager;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.QueueRegistry;
import com.fensalor.mq.queue.QueueRepository;
import com.fensalor.mq.queue.RemoteQueueManager;
import com.fensalor.mq.queue.TemplateQueueManager;
import com.fensalor.mq.queue.TemporaryQueueManager;
import com.fensalor.mq.queue.TemporarySubscriberManager;
import com.fensalor.mq.redirect.MessageRedirect;
import com.fensalor.mq.redirect.RedirectMapManager;
import com.fensalor.mq.resource.ManagedTemplateQueue;
import com.fensalor.mq.routing.RoutingManager;
import com.fensalor.mq.routing.TopicRegistry;
import com.fensalor.mq.store.MQStoreManager;
import com.fensalor.mq.store.MessageStore;
import com.fensalor.mq.store.MessageStoreProvider;
import com.fensalor.mq.topic.TopicManager;
import com.fensalor.mq.topic.TopicRepository;
import com.fensalor.mq.transaction.DefaultTransactionLoggerProvider;
import com.fensalor.mq.transaction.TransactionLoggerProvider;
import com.fensalor.mq.transport.ReaderThread;
import com.fensalor.mq.util.DestinationUtils;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.mq.util.ThreadPoolJdkImpl;
import com.fensalor.net.Muxer;
import com.fensalor.util.ThreadPool;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The broker core ("AMQServer"), an entry of config/mq_service.xml. It creates, registers and
 * starts the queue and topic managers, the cluster manager, the transaction logger provider, the
 * thread pools and the reader thread, and hands them to the rest of the MQ. Routing comes from
 * the RoutingManager service; the router name from the bootstrap service.
 */
public class MQServer extends MQService implements MQServerMBean {

    private static final long serialVersionUID = 4181254391870551932L;

    /**
     * Set by each constructor call, so it holds the most recently created server; it is null until
     * the first MQServer is built.
     */
    private static MQServer instance;

    private String defaultStoreProviderName = "default-store-provider";
    private String defaultTempStoreProviderName = "default-temp-store-provider";
    private String defaultDeadLetterQueueName = ResourceConfigContainer.DEFAULT_DEADLETTER_QUEUE;
    private String defaultTemplateQueueName = ResourceConfigContainer.DEFAULT_TEMPLATE_QUEUE;
    private String defaultTempTemplateQueueName = ResourceConfigContainer.DEFAULT_TEMPORARY_TEMPLATE_QUEUE;
    private String remoteRouters;
    private String passphrase;
    private boolean transactedDelivery;
    private boolean secureTransport;
    private boolean dynamicPriority;
    private int dynamicPriorityWeight = DestinationConfig.DEFAULT_DYNAMIC_PRIORITY_WEIGHT;
    private String baseStoreDir = "store";
    private boolean messageForwardDirect;
    /**
     * Read only when startService creates the scheduled executor, so the default gives a pool of 4
     * threads.
     */
    private int scheduledExecutorPoolSize = 4;
    private int messageForwarderNum;
    private String clientEventPolicyName;
    private boolean discardWhenExcTransmit;
    private boolean usedRouting;
    private boolean advancedDisable;
    private int msgRecoveredMax = DEF_MSG_RECOVERED_MAX;

    /**
     * Null until startService reads it from the bootstrap service; isLocalRouter,
     * containsRoutingDestination and createMessageStore all depend on it.
     */
    private String routerName;
    /**
     * Nothing in this class synchronizes on this object; other code gets it through getGlobalLock.
     */
    private final Object globalLock = new Object();
    private final Random numberGenerator = new Random();
    /**
     * add and remove calls go to this chain, and getMessageBindings returns the chain itself as a
     * single MessageBinding.
     */
    private final MessageBindingChain messageBindings = new MessageBindingChain();
    /**
     * Created once with this server and kept across restarts; startClientEventMonitor configures
     * it and stopService stops it.
     */
    private final ClientEventMonitor clientEventMonitor = new ClientEventMonitorImpl(this);

    /**
     * These four are replaced on every start and stay null before the first start.
     */
    private ThreadPoolJdkImpl threadPool;
    private ThreadPoolJdkImpl remoteHandler;
    private ScheduledExecutorService scheduledExecutor;
    private ReaderThread readerThread;

    /**
     * These are built on the first start (or the first start after preDeregister) and keep their
     * values after a stop.
     */
    private DefaultTransactionLoggerProvider transactionLoggerProvider;
    private QueueRepository queueRepository;
    private TopicManager topicManager;
    private ClusterManager clusterManager;
    private MessageRedirect messageRedirect;
    private TransferQueueManager transferQueueManager;

    // the managers registered by this server, in start order
    private final List<MQManagedObject> parts = new LinkedList<MQManagedObject>();

    /**
     * Passes SERVICE_NAME to MQService and makes this object the one getInstance returns.
     */
    public MQServer() {
        super(SERVICE_NAME);
        instance = this;
    }

    public static MQServer getInstance() {
        return instance;
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        // The suggested name is ignored, so the MBean is always registered under OBJECT_NAME.
        return OBJECT_NAME;
    }

    @Override
    protected void startService() throws Exception {
        // The router name comes from the RouterName attribute of the bootstrap MBean, and a null
        // or empty value aborts the start before any thread is created.
        ObjectName boot = getMQMicroContainer().getBootstrap().objectName();
        routerName = (String) getMQMicroContainer().getAttribute(boot, "RouterName");
        if (StringUtils.isEmpty(routerName)) {
            throw new Exception("RouterName of " + boot + " is not set");
        }

        // Each start creates new pools. stopService stops the previous ones, so a stop must come
        // before every restart.
        threadPool = createThreadPool(SERVICE_NAME);
        remoteHandler = createThreadPool("RemoteHandler");
        scheduledExecutor = Executors.newScheduledThreadPool(scheduledExecutorPoolSize);
        readerThread = new ReaderThread(SERVICE_NAME + ".ReaderThread");
        // As a daemon, the reader thread does not keep the JVM alive.
        readerThread.setDaemon(true);
        readerThread.start();

        // The parts are built once and started on every start.
        if (parts.isEmpty()) {
            // The order of adds is the start order, and stopService reverses it: the transaction
            // logger provider starts first and stops last.
            transactionLoggerProvider = new DefaultTransactionLoggerProvider();
            parts.add(transactionLoggerProvider);
            queueRepository = new QueueRepository(this);
            for (QueueRegistry registry : queueRepository.getQueueRegistry()) {
                // Each queue registry must also be an MQManagedObject, or this cast throws
                // ClassCastException.
                parts.add((MQManagedObject) registry);
            }
            // TopicManager asserts that the server has no topic manager yet.
            topicManager = new TopicManager(this);
            parts.add(topicManager);
            // The topic repository is kept only in this local variable; only its registries reach
            // the parts list.
            TopicRepository topicRepository = new TopicRepository(this, topicManager);
            for (TopicRegistry registry : topicRepository.getTopicRegistry()) {
                parts.add((MQManagedObject) registry);
            }
            clusterManager = new ClusterManager();
            // The template name is copied only when the parts are built, so a later
            // setDefaultTemplateQueueName does not reach the cluster manager until the parts are
            // rebuilt.
            clusterManager.setClusterTransmitTemplateName(defaultTemplateQueueName);
            parts.add(clusterManager);
            // Every part is registered before any part is started.
            for (MQManagedObject part : parts) {
                getMQMicroContainer().registerMBean(part, null);
            }
            // These two objects are not in the parts list, so this class does not register, start
            // or stop them.
            messageRedirect = new MessageRedirect(this);
            transferQueueManager = new TransferQueueManager(this);
        }
        // This runs on every start, including restarts where the build above is skipped.
        for (MQManagedObject part : parts) {
            part.start();
        }
    }

    /**
     * Builds a daemon pool that keeps at least 16 spare threads and starts it before returning.
     */
    private ThreadPoolJdkImpl createThreadPool(String name) {
        ThreadPoolJdkImpl pool = new ThreadPoolJdkImpl(name);
        pool.setDaemon(true);
        pool.setMinSpareThreads(16);
        pool.start();
        return pool;
    }

    @Override
    protected void afterStartup() throws Exception {
        // The monitor is configured only when a policy name is set. A name that matches no policy
        // makes startClientEventMonitor throw IllegalArgumentException.
        if (!StringUtils.isEmpty(clientEventPolicyName)) {
            startClientEventMonitor();
        }
    }

    @Override
    protected void stopService() throws Exception {
        // The monitor stops before any part, so it no longer acts while the queues and topics
        // stop.
        clientEventMonitor.stop();
        // The parts are copied into an array so they can be walked backwards: the cluster manager
        // stops first and the transaction logger provider stops last.
        MQManagedObject[] all = parts.toArray(new MQManagedObject[parts.size()]);
        for (int i = all.length - 1; i >= 0; i--) {
            all[i].stop();
        }
        // The threads stop after the parts, so they are still running while each part stops.
        readerThread.shutdown();
        scheduledExecutor.shutdown();
        remoteHandler.stop();
        threadPool.stop();
    }

    @Override
    public void preDeregister() throws Exception {
        // Each part's MBean is unregistered by its own object name. Clearing the list makes the
        // next startService build and register new parts.
        for (MQManagedObject part : parts) {
            getMQMicroContainer().unregisterMBeanIfPresent(part.getObjectName());
        }
        parts.clear();
    }

    /*
     * The parts
     */

    public QueueRepository getQueueRepository() {
        return queueRepository;
    }

    /**
     * Returns null before the first start, so every typed getter below also returns null then; the
     * casts let null pass.
     */
    private QueueRegistry getQueueRegistry(QueueType type) {
        return queueRepository == null ? null : queueRepository.getQueueRegistry(type);
    }

    public LocalQueueManager getLocalQueueManager() {
        // Each cast assumes the repository's registry for that type has this class, or it throws
        // ClassCastException.
        return (LocalQueueManager) getQueueRegistry(QueueType.Local);
    }

    public TemplateQueueManager getTemplateQueueManager() {
        return (TemplateQueueManager) getQueueRegistry(QueueType.Template);
    }

    @SuppressWarnings("unchecked")
    public TemporaryQueueManager<TemporaryQueueConfig> getTemporaryQueueManager() {
        return (TemporaryQueueManager<TemporaryQueueConfig>) getQueueRegistry(QueueType.Temporary);
    }

    @SuppressWarnings("unchecked")
    public DynamicQueueManager<DynamicQueueConfig> getDynamicQueueManager() {
        return (DynamicQueueManager<DynamicQueueConfig>) getQueueRegistry(QueueType.Dynamic);
    }

    public ForwardQueueManager getForwardQueueManager() {
        return (ForwardQueueManager) getQueueRegistry(QueueType.Forward);
    }

    public RemoteQueueManager getRemoteQueueManager() {
        return (RemoteQueueManager) getQueueRegistry(QueueType.Remote);
    }

    public ClusterTransmitQueueManager getClusterTransmitQueueManager() {
        return (ClusterTransmitQueueManager) getQueueRegistry(QueueType.ClusterTransmit);
    }

    public TemporarySubscriberManager getTemporarySubscriberManager() {
        return (TemporarySubscriberManager) getQueueRegistry(QueueType.TemporarySubscriber);
    }

    public TopicManager getTopicManager() {
        return topicManager;
    }

    public RoutingManager getRoutingManager() {
        // RoutingManager is a singleton outside the parts list, so this server does not start or
        // stop it.
        return RoutingManager.getInstance();
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    public TransferQueueManager getTransferQueueManager() {
        return transferQueueManager;
    }

    public MessageRedirect getMessageRedirect() {
        return messageRedirect;
    }

    public TransactionLoggerProvider getTransactionLoggerProvider() {
        return transactionLoggerProvider;
    }

    public ClientEventMonitor getClientEventMonitor() {
        return clientEventMonitor;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    public ThreadPool getRemoteHandler() {
        return remoteHandler;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }

    public ReaderThread getReaderThread() {
        return readerThread;
    }

    public Object getGlobalLock() {
        return globalLock;
    }

    public Random getNumberGenerator() {
        return numberGenerator;
    }

    public MessageBinding getMessageBindings() {
        return messageBindings;
    }

    public boolean addMessageBinding(MessageBinding binding) {
        return messageBindings.addMessageBinding(binding);
    }

    public boolean removeMessageBinding(MessageBinding binding) {
        return messageBindings.removeMessageBinding(binding);
    }

    public MessageStoreProvider getMessageStoreProvider() {
        // The provider is looked up by its current name on every call, so a changed provider name
        // applies at once; null means no provider has that name.
        return (MessageStoreProvider) MQStoreManager.getInstance().getStoreProvider(defaultStoreProviderName);
    }

    public MessageStoreProvider getMessageTempStoreProvider() {
        return (MessageStoreProvider) MQStoreManager.getInstance().getStoreProvider(defaultTempStoreProviderName);
    }

    /**
     * Needs the router name from startService; a missing default provider becomes a
     * MessageQueueException instead of a null result.
     */
    public MessageStore createMessageStore(String category, String name) throws MessageQueueException {
        MessageStoreProvider provider = getMessageStoreProvider();
        if (provider == null) {
            throw new MessageQueueException("MessageStoreProvider:" + defaultStoreProviderName + " not found");
        }
        return provider.createMessageStore(getRouterName(), category, name);
    }

    public LocalQueue getDefaultDeadLetterQueue() {
        // Needs the parts to be built, because the local queue manager is null before the first
        // start; the cast assumes the named queue is a LocalQueue.
        return (LocalQueue) getLocalQueueManager().getMessageQueue(defaultDeadLetterQueueName);
    }

    public ManagedTemplateQueue getDefaultTemplateQueue() throws MessageQueueException {
        return getTemplateQueueManager().getQueue(defaultTemplateQueueName);
    }

    /**
     * True when no router, or this server's router, is named.
     */
    public boolean isLocalRouter(String router) {
        // For example, with routerName "r1": null, "" and "r1" give true, and "r2" gives false.
        return StringUtils.isEmpty(router) || router.equals(routerName);
    }

    /**
     * True when a redirect map sends the destination ("queue" or "queue@router") elsewhere.
     */
    public boolean containsRoutingDestination(String destination) {
        RedirectMapManager redirectMgr = RedirectMapManager.getInstance();
        // With no redirect map manager, no destination is ever redirected.
        if (redirectMgr == null) {
            return false;
        }
        // A destination without a router part is checked against this server's router; for
        // "orders@r2" the lookup uses r2, and for "orders" it uses routerName.
        String router = DestinationUtils.getRouterName(destination);
        return redirectMgr.redirect(router == null ? routerName : router,
                DestinationUtils.getLocalName(destination)) != null;
    }

    /**
     * True when the advanced features (routing, clusters) are disabled.
     */
    public boolean isAdvancedDisable() {
        return advancedDisable;
    }

    public void setAdvancedDisable(boolean value) {
        if (advancedDisable != value) {
            advancedDisable = value;
            // The value has changed, so the old value is its negation.
            sendAttributeChangeNotification("AdvancedDisable", !value, value);
        }
    }

    public void startClientEventMonitor() {
        // Missing policies throw instead of leaving the monitor half set.
        ClientEventPolicyConfig policy = EventPolicyManager.getInstance().getClientEventPolicyConfig(clientEventPolicyName);
        if (policy == null) {
            throw new IllegalArgumentException("client event policy " + clientEventPolicyName + " not found");
        }
        // Copies the destination and the four on/off switches (connect, disconnect, session
        // create, session close) from the policy into the monitor.
        clientEventMonitor.setEventDest(policy.getEventDestination());
        clientEventMonitor.setOnConnect(policy.isConnect());
        clientEventMonitor.setOnDisconnet(policy.isDisconnect());
        clientEventMonitor.setOnSessionCreate(policy.isCreateSession());
        clientEventMonitor.setOnSessionClose(policy.isCloseSession());
    }

    public void stopClientEventMonitor() {
        // Stops the same monitor that stopService stops.
        clientEventMonitor.stop();
    }

    /*
     * Attributes
     */

    public String getRouterName() {
        return routerName;
    }

    public String getServerIP() {
        // Both network attributes are read live from the Muxer singleton, not stored here.
        return Muxer.getMuxer().getBindAddress().getHostAddress();
    }

    public int getServerPort() {
        return Muxer.getMuxer().getPort();
    }

    public String getRunningState() {
        // The state text comes from the MQService lifecycle.
        return getStateString();
    }

    public String getDefaultStoreProviderName() {
        return defaultStoreProviderName;
    }

    public void setDefaultStoreProviderName(String name) {
        // StringUtils.isModified decides whether the name changed; only then is the field set and
        // the old and new names sent in the notification.
        if (StringUtils.isModified(defaultStoreProviderName, name)) {
            String oldValue = defaultStoreProviderName;
            defaultStoreProviderName = name;
            sendAttributeChangeNotification("DefaultStoreProviderName", oldValue, name);
        }
    }

    public String getDefaultTempStoreProviderName() {
        return defaultTempStoreProviderName;
    }

    public void setDefaultTempStoreProviderName(String name) {
        if (StringUtils.isModified(defaultTempStoreProviderName, name)) {
            String oldValue = defaultTempStoreProviderName;
            defaultTempStoreProviderName = name;
            sendAttributeChangeNotification("DefaultTempStoreProviderName", oldValue, name);
        }
    }

    public String getDefaultDeadLetterQueueName() {
        return defaultDeadLetterQueueName;
    }

    public void setDefaultDeadLetterQueueName(String name) {
        // Changing this name changes which queue getDefaultDeadLetterQueue looks up on its next
        // call.
        if (StringUtils.isModified(defaultDeadLetterQueueName, name)) {
            String oldValue = defaultDeadLetterQueueName;
            defaultDeadLetterQueueName = name;
            sendAttributeChangeNotification("DefaultDeadLetterQueueName", oldValue, name);
        }
    }

    public String getDefaultTemplateQueueName() {
        return defaultTemplateQueueName;
    }

    public void setDefaultTemplateQueueName(String name) {
        // The cluster manager got this name when the parts were built; later changes reach only
        // getDefaultTemplateQueue.
        if (StringUtils.isModified(defaultTemplateQueueName, name)) {
            String oldValue = defaultTemplateQueueName;
            defaultTemplateQueueName = name;
            sendAttributeChangeNotification("DefaultTemplateQueueName", oldValue, name);
        }
    }

    public String getDefaultTempTemplateQueueName() {
        return defaultTempTemplateQueueName;
    }

    public void setDefaultTempTemplateQueueName(String name) {
        if (StringUtils.isModified(defaultTempTemplateQueueName, name)) {
            String oldValue = defaultTempTemplateQueueName;
            defaultTempTemplateQueueName = name;
            sendAttributeChangeNotification("DefaultTempTemplateQueueName", oldValue, name);
        }
    }

    public String getRemoteRouters() {
        return remoteRouters;
    }

    public void setRemoteRouters(String routers) {
        if (StringUtils.isModified(remoteRouters, routers)) {
            String oldValue = remoteRouters;
            remoteRouters = routers;
            sendAttributeChangeNotification("RemoteRouters", oldValue, routers);
        }
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String value) {
        if (StringUtils.isModified(passphrase, value)) {
            String oldValue = passphrase;
            passphrase = value;
            sendAttributeChangeNotification("Passphrase", oldValue, value);
        }
    }

    public boolean getTransactedDelivery() {
        return transactedDelivery;
    }

    public void setTransactedDelivery(boolean value) {
        if (transactedDelivery != value) {
            transactedDelivery = value;
            sendAttributeChangeNotification("TransactedDelivery", !value, value);
        }
    }

    public boolean getSecureTransport() {
        return secureTransport;
    }

    public void setSecureTransport(boolean value) {
        if (secureTransport != value) {
            secureTransport = value;
            sendAttributeChangeNotification("SecureTransport", !value, value);
        }
    }

    public boolean isDynamicPriority() {
        return dynamicPriority;
    }

    public void setDynamicPriority(boolean value) {
        if (dynamicPriority != value) {
            dynamicPriority = value;
            sendAttributeChangeNotification("DynamicPriority", !value, value);
        }
    }

    public int getDynamicPriorityWeight() {
        return dynamicPriorityWeight;
    }

    public void setDynamicPriorityWeight(int value) {
        // The old value is saved before assignment so the notification can carry both values.
        int oldValue = dynamicPriorityWeight;
        if (oldValue != value) {
            dynamicPriorityWeight = value;
            sendAttributeChangeNotification("DynamicPriorityWeight", oldValue, value);
        }
    }

    public String getBaseStoreDir() {
        return baseStoreDir;
    }

    public void setBaseStoreDir(String dir) {
        if (StringUtils.isModified(baseStoreDir, dir)) {
            String oldValue = baseStoreDir;
            baseStoreDir = dir;
            sendAttributeChangeNotification("BaseStoreDir", oldValue, dir);
        }
    }

    public boolean isMessageForwardDirect() {
        return messageForwardDirect;
    }

    public void setMessageForwardDirect(boolean value) {
        if (messageForwardDirect != value) {
            messageForwardDirect = value;
            sendAttributeChangeNotification("MessageForwardDirect", !value, value);
        }
    }

    /**
     * A new size takes effect on the next start.
     */
    public int getScheduledExecutorPoolSize() {
        return scheduledExecutorPoolSize;
    }

    public void setScheduledExecutorPoolSize(int value) {
        // Setting this does not resize a running executor; the value is read when startService
        // creates the next one.
        int oldValue = scheduledExecutorPoolSize;
        if (oldValue != value) {
            scheduledExecutorPoolSize = value;
            sendAttributeChangeNotification("ScheduledExecutorPoolSize", oldValue, value);
        }
    }

    public int getMessageForwarderNum() {
        return messageForwarderNum;
    }

    public void setMessageForwarderNum(int value) {
        int oldValue = messageForwarderNum;
        if (oldValue != value) {
            messageForwarderNum = value;
            sendAttributeChangeNotification("MessageForwarderNum", oldValue, value);
        }
    }

    public String getClientEventPolicyName() {
        return clientEventPolicyName;
    }

    public void setClientEventPolicyName(String name) {
        // The new name is used at the next afterStartup or startClientEventMonitor call; the
        // running monitor's settings stay as they are.
        if (StringUtils.isModified(clientEventPolicyName, name)) {
            String oldValue = clientEventPolicyName;
            clientEventPolicyName = name;
            sendAttributeChangeNotification("ClientEventPolicyName", oldValue, name);
        }
    }

    public boolean isDiscardWhenExcTransmit() {
        return discardWhenExcTransmit;
    }

    public void setDiscardWhenExcTransmit(boolean value) {
        if (discardWhenExcTransmit != value) {
            discardWhenExcTransmit = value;
            sendAttributeChangeNotification("DiscardWhenExcTransmit", !value, value);
        }
    }

    public boolean isUsedRouting() {
        return usedRouting;
    }

    public void setUsedRouting(boolean value) {
        // Follows the same pattern as the other flags: a changed value is stored and announced
        // with its negation as the old value.
        if (usedRouting != value) {
            usedRouting = value;
            sendAttributeChangeNotification("UsedRouting", !value, value);
        }
    }

    public int getMsgRecoveredMax() {
        return msgRecoveredMax;
    }

    public void setMsgRecoveredMax(int value) {
        // An equal value sends no notification.
        int oldValue = msgRecoveredMax;
        if (oldValue != value) {
            msgRecoveredMax = value;
            sendAttributeChangeNotification("MsgRecoveredMax", oldValue, value);
        }
    }
}
