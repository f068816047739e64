package com.fensalor.mq.manager;

import com.fensalor.logging.Logger;
import com.fensalor.mq.container.MQMBeanControlNotification;
import com.fensalor.mq.container.MQMicroContainer;
import com.fensalor.mq.container.MQServerLifeCycleListener;
import com.fensalor.mq.container.MQStateManageable;
import com.fensalor.mq.container.MXContainerCircle;
import com.fensalor.service.ServiceIgnoredException;
import com.fensalor.util.StringManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.AttributeChangeNotification;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Base for MQ MBeans: builds its ObjectName at registration, runs init/start/stop/destroy hooks
 * through a state machine, and emits a notification on every state change.
 */
public class MQManagedObject implements MQStateManageable, NotificationEmitter,
        MBeanRegistration, MQManagedObjectMBean, MXContainerCircle, MQServerLifeCycleListener {

    private static final long serialVersionUID = 8277357847825466486L;

    /**
     * The parent MBeanServer for this object.
     */
    private MBeanServer mbServer;

    private static String mqPrefix = "mq";

    /**
     * Indexed by the state field: 0 Starting, 1 Running, 2 Stopping, 3 Stopped, 4 Failed; state
     * values elsewhere must stay in this order.
     */
    public static final String[] STATE_STRINGS = {
        "Starting",
        "Running",
        "Stopping",
        "Stopped",
        "Failed"
    };

    public static final String FENSALOR_MQ_DOMAIN = "com.fensalor.mq";

    // Index into STATE_STRINGS; starts as "Stopped".
    protected int state = 3;

    protected long startTime;

    // Set when initService skips the object (ServiceIgnoredException): it stays registered and never starts.
    private boolean ignored;

    protected Logger log;

    public static String MQ_TYPE = "MXBean";

    private String mqType;
    protected String name;
    protected ObjectName parent;
    protected ObjectName objectName;

    /**
     * The notification broadcaster support object that we will actually
     * use.
     */
    private NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();

    private MQMicroContainer container;

    /**
     * Shared by all instances and incremented without locking across objects, so sequence numbers
     * are only unique per process while calls do not overlap.
     */
    protected static long sequenceNumber = 0L;

    private static StringManager sm = StringManager.getManager();

    protected MQManagedObject() {
        this.mqType = MQ_TYPE;
        this.log = Logger.getLogger(mqPrefix + '.' + mqType);
    }

    /**
     * The logger name includes the object name, so each instance can be tuned separately, e.g.
     * "mq.Queue.orders".
     */
    protected MQManagedObject(String mqType, String name, ObjectName parent) {
        this.mqType = mqType;
        this.name = name;
        this.parent = parent;
        this.log = Logger.getLogger(mqPrefix + '.' + mqType + '.' + name);
    }

    protected MQManagedObject(String mqType, String subType,
                              String name, ObjectName parent) {
        this.mqType = mqType;
        this.name = name;
        this.parent = parent;
        this.log = Logger.getLogger(mqPrefix + '.' + mqType + '.' + subType + '.' + name);
    }

    /**
     * Leaves parent null, so the generated ObjectName falls back to the com.fensalor.mq domain.
     */
    protected MQManagedObject(String mqType, String subType, String name) {
        this.mqType = mqType;
        this.name = name;
        this.log = Logger.getLogger(mqPrefix + '.' + mqType + '.' + subType + '.' + name);
    }

    protected MQManagedObject(String mqType, String name) {
        this(mqType, name, (ObjectName) null);
    }

    protected MQManagedObject(String name) {
        this(MQ_TYPE, name, (ObjectName) null);
    }

    /**
     * Only valid after registration has set objectName; before that this throws
     * NullPointerException.
     */
    public String getDomain() {
        return objectName.getDomain();
    }

    public String getMQType() {
        return mqType;
    }

    public String getName() {
        return name;
    }

    /**
     * Listeners see the change as an AttributeChangeNotification named "Name".
     */
    protected void setName(String name) {
        String oldName = this.name;
        this.name = name;
        sendAttributeChangeNotification("Name", oldName, name);
    }

    @Override
    public ObjectName getObjectName() {
        return objectName;
    }

    @Override
    public boolean isStateManageable() {
        // Always true, since this class itself implements MQStateManageable.
        return this instanceof MQStateManageable;
    }

    public boolean isStarted() {
        return state == 1;
    }

    @Override
    public ObjectName getParent() {
        return parent;
    }

    /**
     * Finds every registered MBean whose "Parent" attribute equals this object's name; MBeans
     * without that attribute, or that fail to answer, are left out.
     */
    @Override
    public ObjectName[] getChildren() {
        final ObjectName myname = getObjectName();
        return findObjectNames(null, new QueryExp() {
            MBeanServer server;

            @Override
            public void setMBeanServer(MBeanServer mbs) {
                this.server = mbs;
            }

            @Override
            public boolean apply(ObjectName name) {
                try {
                    ObjectName attribute = (ObjectName) server.getAttribute(name,
                                                                            "Parent");
                    return myname.equals(attribute);
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    protected void sendAttributeChangeNotification(String attributeName,
            String attributeType, Object oldValue, Object newValue) {
        Notification n = new AttributeChangeNotification(this,
                sequenceNumber += 1L,
                System.currentTimeMillis(),
                "attribute changed",
                attributeName, attributeType, oldValue, newValue);
        sendNotification(n);
    }

    /**
     * The type string comes from whichever value is not null; if both are null this throws
     * NullPointerException.
     */
    protected void sendAttributeChangeNotification(String attributeName,
            Object oldValue, Object newValue) {
        sendAttributeChangeNotification(attributeName,
                (oldValue != null ? oldValue : newValue).getClass().toString(),
                oldValue, newValue);
    }

    /**
     * A name passed in by the registrant wins; otherwise the name is built from type, converted
     * name and one key per ancestor, e.g. com.fensalor.mq:type=Queue,name=q1,MQManager=main.
     */
    protected ObjectName getObjectName(MBeanServer server, ObjectName objectName) throws Exception {
        if (objectName != null) {
            this.objectName = objectName;
            return this.objectName;
        }

        String domain;
        Hashtable keyPropertyList;
        // Never taken, because a non-null objectName already returned above, so the domain always
        // comes from the parent or the default.
        if (objectName != null) {
            domain = objectName.getDomain();
            keyPropertyList = objectName.getKeyPropertyList();
        } else {
            domain = this.parent != null ? this.parent.getDomain() : FENSALOR_MQ_DOMAIN;
            keyPropertyList = new Hashtable();
        }
        keyPropertyList.put("type", getMQType());
        keyPropertyList.put("name", convertName(getName()));
        // Uses the overridable getParent(), not the parent field, to start walking up the
        // hierarchy.
        objectName = getParent();
        Object placeholder = new Object();
        HashMap paths = new HashMap();
        // Walks up the Parent chain; a name seen twice ends with an exception, and a missing MBean
        // or attribute ends the walk quietly.
        while (objectName != null) {
            if (paths.containsKey(objectName)) {
                throw new Exception("circular reference of Parent " + objectName);
            }
            paths.put(objectName, placeholder);
            // An ancestor's type key becomes the property key, so two ancestors of the same type
            // overwrite each other.
            keyPropertyList.put(objectName.getKeyProperty("type"),
                                objectName.getKeyProperty("name"));
            try {
                objectName = (ObjectName) server.getAttribute(objectName, "Parent");
            } catch (InstanceNotFoundException infe) {
                objectName = null;
            } catch (AttributeNotFoundException anfe) {
                objectName = null;
            }
        }
        this.objectName = new ObjectName(domain, keyPropertyList);
        return this.objectName;
    }

    /**
     * Escapes characters that have meaning in ObjectName syntax as '%' plus hex, e.g. "a:b"
     * becomes "a%3ab"; null or empty names become "<null>".
     */
    public static String convertName(String name) {
        if (name == null || name.length() == 0) {
            return "<null>";
        }
        StringBuffer s = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            switch (ch) {
            case ':':
            case '=':
            case ',':
            case '?':
            case '*':
            case '%':
                s.append('%');
                s.append(Integer.toHexString(ch));
                break;
            default:
                s.append(ch);
                break;
            }
        }
        return s.toString();
    }

    /**
     * Turns a malformed-name error into an unchecked IllegalArgumentException.
     */
    private static ObjectName createObjectName(String domain) {
        try {
            return new ObjectName(domain);
        } catch (MalformedObjectNameException re) {
            throw new IllegalArgumentException("Invalid object name '"
                                               + domain + "': " + re);
        }
    }

    /**
     * Any query failure, including no server yet, gives an empty array instead of an exception.
     */
    protected ObjectName[] findObjectNames(ObjectName objectName, QueryExp expr) {
        try {
            Set set = mbServer.queryNames(objectName, expr);
            ObjectName[] names = new ObjectName[set.size()];
            set.toArray(names);
            return names;
        } catch (Exception e) {
            return new ObjectName[0];
        }
    }

    /**
     * Adds ",*" so the pattern matches names with extra key properties, e.g. "type=Queue" matches
     * any Queue.
     */
    protected ObjectName[] findObjectNames(String domain, String pattern) {
        return findObjectNames(createObjectName(domain + ':' + pattern + ",*"), null);
    }

    protected ObjectName[] findObjectNames(String pattern) {
        return findObjectNames(getDomain(), pattern);
    }

    protected String[] findNames(ObjectName objectName, QueryExp expr) {
        try {
            Set set = mbServer.queryNames(objectName, expr);
            String[] names = new String[set.size()];
            Iterator iterator = set.iterator();
            for (int i = 0; iterator.hasNext(); i++) {
                names[i] = iterator.next().toString();
            }
            return names;
        } catch (Exception e) {
            return new String[0];
        }
    }

    protected String[] findNames(String domain, String pattern) {
        return findNames(createObjectName(domain + ':' + pattern + ",*"), null);
    }

    protected String[] findNames(String pattern) {
        return findNames(getDomain(), pattern);
    }

    /**
     * Adds a listener to this MBean.
     *
     * @param listener The listener object which will handle the
     * notifications emitted by the broadcaster.
     * @param filter The filter object. If filter is null, no
     * filtering will be performed before handling notifications.
     * @param handback The context to be sent to the listener
     * when a notification is emitted.
     * @exception java.lang.IllegalArgumentException Listener parameter is
     * null.
     */
    public void addNotificationListener(NotificationListener listener,
            NotificationFilter filter,
            Object handback) throws IllegalArgumentException {
        broadcaster.addNotificationListener(listener, filter, handback);
    }

    /**
     * Removes a listener from this MBean.  If the listener
     * has been registered with different handback objects or
     * notification filters, all entries corresponding to the listener
     * will be removed.
     *
     * @param listener A listener that was previously added to
     * this MBean.
     * @exception javax.management.ListenerNotFoundException The listener is
     * not registered with the MBean.
     */
    public void removeNotificationListener(NotificationListener listener)
    throws ListenerNotFoundException {
        broadcaster.removeNotificationListener(listener);
    }

    /**
     * Removes a listener from this MBean.  The MBean must have a
     * listener that exactly matches the given <code>listener</code>,
     * <code>filter</code>, and <code>handback</code> parameters.
     * If there is more than one such listener, only one is removed.
     *
     * @param listener A listener that was previously added to
     * this MBean.
     * @param filter The filter that was specified when the listener
     * was added.
     * @param handback The handback that was specified when the listener was
     * added.
     * @exception javax.management.ListenerNotFoundException The listener is
     * not registered with the MBean, or it is not registered with the
     * given filter and handback.
     */
    public void removeNotificationListener(NotificationListener listener,
            NotificationFilter filter,
            Object handback) throws ListenerNotFoundException {
        broadcaster.removeNotificationListener(listener, filter, handback);
    }

    /**
     * Return an array indicating, for each notification this MBean Broadcaster
     * may send, the name of the Java class of the notification and the type of
     * the notification.
     */
    public MBeanNotificationInfo[] getNotificationInfo() {
        return broadcaster.getNotificationInfo();
    }

    /**
     * Sends a notification.
     */
    protected void sendNotification(Notification notification) {
        broadcaster.sendNotification(notification);
    }

    /**
     * Final so subclasses cannot skip the order: store the server, fix the name, then run init();
     * an init failure aborts registration.
     */
    public final ObjectName preRegister(MBeanServer server,
                                        ObjectName name) throws Exception {
        this.mbServer = server;
        objectName = getObjectName(server, name);
        init();
        return objectName;
    }

    public final MQMicroContainer getMQMicroContainer() {
        return container;
    }

    /**
     * Destroys the object when registration failed after preRegister had already run init().
     */
    public void postRegister(Boolean registrationDone) {
        if (!registrationDone.booleanValue()) {
            destroy();
        }
    }

    public void preDeregister() throws Exception {
    }

    public void postDeregister() {
        destroy();
    }

    /**
     * Prefers the container when one has entered, so calls go through it instead of the raw
     * server.
     */
    public final MBeanServer getMBeanServer() {
        return container == null ? mbServer : container;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public String getStateString() {
        return STATE_STRINGS[state];
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public Logger getLogger() {
        return log;
    }

    protected void setLogger(Logger log) {
        this.log = log;
    }

    /**
     * Exceptions from initService are logged and rethrown so registration fails, but a
     * ServiceIgnoredException only marks the object as skipped.
     */
    protected synchronized void init() throws Exception {
        getLogger().debug(sm.get("service.init"));
        try {
            initService();
        } catch (ServiceIgnoredException e) {
            ignored = true;
            getLogger().info(sm.get("service.init.ignored"));
            return;
        } catch (Exception e) {
            getLogger().error(sm.get("service.init.failed"), e);
            throw e;
        }
        getLogger().debug(sm.get("service.init.succeed"));
    }

    /**
     * Stops first if not already stopped; destroyService errors are only logged, so teardown
     * always finishes.
     */
    protected synchronized void destroy() {
        if (state != 3) {
            stop();
        }
        getLogger().debug(sm.get("service.destroy"));
        try {
            destroyService();
        } catch (Exception e) {
            getLogger().notice(sm.get("service.destroy.failed"), e);
        }
        getLogger().debug(sm.get("service.destroy.succeed"));
    }

    @Override
    public synchronized void start() throws Exception {
        // Starting is a no-op unless stopped or failed, and for a skipped object.
        if (ignored || state != 3 && state != 4) {
            return;
        }
        getLogger().info(sm.get("service.start"));
        // Each transition sends a notification before the next step, so listeners see Starting,
        // then Running or Failed.
        state = 0;
        stateChanged();
        try {
            startTime = System.currentTimeMillis();
            startService();
        } catch (Exception e) {
            // A failed start leaves state 4, which a later start() accepts for a retry.
            state = 4;
            stateChanged();
            getLogger().error(sm.get("service.start.failed"), e);
            throw e;
        }
        state = 1;
        stateChanged();
        getLogger().info(sm.get("service.start.succeed"));
    }

    public void startRecursive() throws Exception {
        start();
    }

    /**
     * Stop failures are logged and swallowed; the object ends in Failed, not Stopped.
     */
    @Override
    public synchronized void stop() {
        // Do not stop if not started.
        if (state != 1) {
            return;
        }
        getLogger().debug(sm.get("service.stop"));
        state = 2;
        stateChanged();
        try {
            stopService();
        } catch (Exception e) {
            state = 4;
            stateChanged();
            getLogger().warning(sm.get("service.stop.failed"), e);
            return;
        }
        state = 3;
        stateChanged();
        getLogger().info(sm.get("service.stop.succeed"));
    }

    /**
     * If the object is Starting or Stopping, both calls return without doing anything.
     */
    public void restart() throws Exception {
        stop();
        start();
    }

    protected void stateChanged() {
        String messageId = null;
        switch (state) {
        case 0:
            messageId = "fensalor.mq.state.starting";
            break;
        case 1:
            messageId = "fensalor.mq.state.running";
            break;
        case 2:
            messageId = "fensalor.mq.state.stopping";
            break;
        case 3:
            messageId = "fensalor.mq.state.stopped";
            break;
        case 4:
            messageId = "fensalor.mq.state.failed";
            break;
        // Unknown state: no notification is sent.
        default:
            assert false;
            return;
        }
        Notification n = new MQMBeanControlNotification(messageId, this,
                sequenceNumber += 1L);
        sendNotification(n);
    }

    public String[] getEventTypes() {
        return STATE_MANAGEABLE_EVENT_TYPES;
    }

    protected void initService() throws Exception {
    }

    protected void startService() throws Exception {
    }

    protected void stopService() throws Exception {
    }

    protected void destroyService() throws Exception {
    }

    /**
     * Called by the container; getMBeanServer switches to it until onExit clears it.
     */
    public final void onEnter(MQMicroContainer container) {
        this.container = container;
    }

    public final void onExit() {
        this.container = null;
    }

    @Override
    public String getLoggerName() {
        return getLogger().getName();
    }

    protected void afterStartup() throws Exception {
    }

    /**
     * Final so that servers always reach the afterStartup hook.
     */
    @Override
    public final void afterMQServerStartup() throws Exception {
        afterStartup();
    }

    @Override
    public final void beforeMQServerShutdown() throws Exception {
        beforeShutdown();
    }

    protected void beforeShutdown() throws Exception {
    }
}
