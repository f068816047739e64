/*
 * Manages the store providers as MBeans: at service start it reads the provider list from the
 * store XML file, creates each provider class (named directly or found through the type-to-class
 * mapping), registers it with the MBean server, applies its configured properties as attributes
 * and listens for its attribute changes. Providers that are not lazy are started at that point,
 * and getStoreProvider starts a provider it finds in state 3. Writable attribute changes, provider
 * additions and removals, and mapping edits only set the shared configChanged flag; a fixed-delay
 * timer task rewrites the XML file while the flag is set, and stopping the service does one last
 * save. The config and providers map are filled by loadConfig, so startService must run before the
 * other management methods.
 */
package com.fensalor.mq.store;

import com.fensalor.mq.container.MQStateManageable;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.server.Config;
import com.fensalor.util.UnknownAttributeException;
import com.fensalor.util.Utils;
import com.fensalor.xml.writer.XmlWriter;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;

public class MQStoreManager extends MQManager implements MQStoreManagerMBean,
                                                          NotificationListener {

    /**
     * Both paths are resolved through Config.getFile; each save is written to the temporary file
     * first and is then renamed over the real one.
     */
    private static final String STORE_CONFIG_FILE = "config/mq_store.xml";
    private static final String TEMP_CONFIG_FILE = "config/mq_store.tmp";

    /**
     * The store configuration.
     */
    private MQStoreConfig config;

    /**
     * The class loader used to load provider classes.
     */
    private ClassLoader classLoader;

    /**
     * Value of the ConfigFile attribute; setting it sends an attribute change notification with
     * the old and new values.
     */
    private String configFile = STORE_CONFIG_FILE;

    /**
     * Contains the MQStoreProvider instances keyed by provider name.
     */
    private Map<String, Object> providers = Utils.newMap();

    /**
     * Held across a whole save, so the timer task and stopConfigUpdater never interleave their
     * writes to the temporary file.
     */
    private final Object  syncSaveConf = new Object();

    /**
     * Set by the constructor, so it refers to the most recently built manager;
     * ManagedStoreProvider uses it to flag configuration changes.
     */
    static MQStoreManager instance;

    public MQStoreManager() {
        super("MQStoreManager");
        // The constructing thread's context class loader is kept here and is later used to load
        // provider classes and attribute type classes.
        classLoader = Thread.currentThread().getContextClassLoader();
        instance = this;
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        // The name passed at registration is ignored, and the manager always registers under the
        // fixed OBJECT_NAME.
        return OBJECT_NAME;
    }

    public static MQStoreManager getInstance() {
        return instance;
    }

    @Override
    public Set<ObjectName> getProvidersObjectName() {
        // Lists the store provider MBeans found by a server query; stopService stops and
        // unregisters each one it returns.
        return MBeanUtils.queryObjectName(MQType.StoreProvider, (String)null, null, getMBeanServer());
    }

    @Override
    protected void startService() throws Exception {
        // Loading registers every configured provider as an MBean and stores its object name in
        // its config, so the invokes below can address each provider.
        loadConfig();
        MBeanServer server = getMBeanServer();
        for(StoreProviderConfig cfg:this.config.getProviders()) {
            // Cleaning is invoked before start, so a provider marked for it starts on cleared
            // data.
            if (cfg.isCleanBeforeStart()) {
                // clear the data folder
                server.invoke(cfg.getObjectName(), "cleanBeforeStart",
                        new Object[0], new String[0]);
            }
            // Lazy providers are only registered here and are left to be started later, for
            // example by getStoreProvider.
            if (!cfg.isLazy()) {
                server.invoke(cfg.getObjectName(), "start",
                    new Object[0], new String[0]);
            }
        }
        // The save timer starts last and resets configChanged, so the loading above never causes a
        // rewrite of the file.
        startConfigUpdater();
    }

    @Override
    protected void stopService() throws Exception {
        // The updater is stopped first, which also writes out any pending change while the
        // provider MBeans and the config still exist for saveConfig to read.
        stopConfigUpdater();
        for(ObjectName name:this.getProvidersObjectName()) {
            // A failure on one provider is logged and the loop goes on, so the remaining providers
            // are still stopped and unregistered.
            try {
                getMQMicroContainer().stopMBean(name);
                getMQMicroContainer().unregisterMBean(name);
            } catch (Exception e) {
                log.error("fail to stop " + name, e);
            }
        }
        // After this, methods that read config need a new startService before they can be used.
        config = null;
        providers.clear();
    }

    /**
     * Returns the provider with the given name, starting it first when it is in state 3.
     */
    public Object getStoreProvider(String name) {
        // Lookup is by the provider name from the configuration; an unknown name gives null.
        Object provider = providers.get(name);
        if (provider instanceof MQStateManageable) {
            MQStateManageable mgt = (MQStateManageable)provider;
            if (mgt.getState() == 3) {
                try {
                    mgt.start();
                } catch (Exception e) {
                    // Start failures are wrapped in an unchecked exception naming the provider, so
                    // callers need no checked handling.
                    throw new RuntimeException("start StoreProvider " + name
                                               + " Failed", e);
                }
            }
        }
        return provider;
    }

    //===========================================================
    // implement MQStoreManagerMBean methods
    //===========================================================

    @Override
    public ObjectName createStoreProvider(StoreProviderConfig cfg) throws Exception {
        // This check relies on StoreProviderConfig equality; a second check by name happens when
        // the instance is put into the providers map.
        if (this.config.getProviders().contains(cfg)) {
            throw new Exception("Store Provider exists " + cfg);
        }
        StoreProviderConfig provConf = cfg;
        ClassLoader classLoader = this.classLoader;
        // Ensure that the ClassLoader variable is not null.
        if (classLoader == null) {
            classLoader = Thread.currentThread().getContextClassLoader();
        }

        // An explicit class name wins; otherwise the type is looked up in the mapping, and a type
        // with no entry ends here with an exception before anything is registered.
        String className = provConf.getClazz();
        if (className == null) {
            className = this.config.getMapping().getProperty(provConf.getType());
            if (className == null) {
                throw new Exception("store provider type " + provConf.getType() + " not found");
            }
        }

        // Create an instance of the given MQStoreProviderMBean class.
        Class klass = classLoader.loadClass(className);
        ManagedStoreProviderMBean instance = null;
        // A constructor taking the provider name is preferred; classes without one are built
        // through the no-argument constructor.
        try {
            Constructor cons =
                    klass.getConstructor(new Class[] { String.class });
            instance = (ManagedStoreProviderMBean)
                    cons.newInstance(new Object[] { provConf.getName() });
        } catch (NoSuchMethodException e) {
            instance = (ManagedStoreProviderMBean)klass.newInstance();
        }
        // A missing provider type is taken from the new instance itself.
        if (provConf.getStoreProviderType()==null) {
            provConf.setStoreProviderType(instance.getStoreType());
        }

        // register MQStoreProvider
        ObjectName objName = getMBeanServer().registerMBean(
                instance, provConf.getObjectName()).getObjectName();
        // The name the server actually registered is written back to the config, so later invokes
        // use it.
        provConf.setObjectName(objName);

        instance.setCleanBeforeStart(provConf.isCleanBeforeStart());
        instance.setLazy(provConf.isLazy());

        // Only ManagedStoreProvider subclasses receive the config object; their clean-before-start
        // and lazy getters read from it.
        if (instance instanceof ManagedStoreProvider) {
            ((ManagedStoreProvider)instance).setConfig(provConf);
        }

        // Every configured property must match an MBean attribute; an unknown key throws here
        // after registration, before the instance reaches the providers map or the config.
        setAttributes(objName, provConf.getProperties());

        // The map is locked so concurrent creates and removes see the name check and the insert as
        // one step.
        synchronized (providers) {
            if (!providers.containsKey(provConf.getName())) {
                providers.put(provConf.getName(), instance);
            } else {
                throw new Exception("duplicated Store name:" + provConf.getName());
            }
        }

        // The config entry is recorded before start is invoked, so a provider whose start throws
        // still remains in the configuration.
        this.config.addProviderConfig(provConf);

        // add AttributeChange Listener to ObjectName
        addAttributeChangeNotificationListener(objName);

        try {
            getMBeanServer().invoke(objName, "start",
                new Object[0], new String[0]);
        } catch (Exception ex) {
            throw ex;
        }
        // Flagging the change lets the timer persist the new provider on its next run.
        this.configChanged = true;
        return objName;
    }

    //===========================================================
    // implement resolve config
    //===========================================================

    private void loadConfig() throws Exception {
        // A missing file, or a directory at that path, gives an empty configuration with no
        // providers registered.
        File xml = Config.getFile(STORE_CONFIG_FILE);
        if (!xml.exists() || !xml.isFile()) {
            this.config = new MQStoreConfig();
            return;
        }
        this.config = new MQStoreConfig(xml);
        StoreProviderConfig provConf;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Iterator<StoreProviderConfig> itor = this.config.getProviders().iterator();
        while (itor.hasNext()) {
            provConf = itor.next();
            String className = provConf.getClazz();
            if (className == null) {
                className = this.config.getMapping().getProperty(provConf.getType());
                if (className == null) {
                    throw new Exception("store provider type " + provConf.getType() + " not found");
                }
            }
            // Create an instance of the given MQStoreProviderMBean class.
            Class klass = classLoader.loadClass(className);
            ManagedStoreProviderMBean instance = null;
            try {
                Constructor cons =
                        klass.getConstructor(new Class[] { String.class });
                instance = (ManagedStoreProviderMBean)
                        cons.newInstance(new Object[] { provConf.getName() });
            } catch (NoSuchMethodException e) {
                instance = (ManagedStoreProviderMBean)klass.newInstance();
            }

            ObjectName objName = null;
            if (!(instance instanceof ManagedStoreProviderMBean)) {
                objName = MBeanUtils.createObjectName(MQType.StoreProvider, provConf.getName());
            } else {
                if (instance instanceof ManagedStoreProvider) {
                    ((ManagedStoreProvider)instance).setConfig(provConf);
                }
                // The object name is built from the provider type and name; the type comes from
                // the config or, if absent, from the instance, and is stored back for later
                // filtering such as getProviderNames(Boolean).
                StoreProviderType type = provConf.getStoreProviderType();
                if (type==null) {
                    type = instance.getStoreType();
                    provConf.setStoreProviderType(type);
                }
                objName = MBeanUtils.createObjectName(MQType.StoreProvider, type, provConf.getName());
            }

            // register MQStoreProvider
            ObjectName oname = getMBeanServer().registerMBean(
                    instance, objName).getObjectName();
            // The registered name is stored in the config so startService can invoke
            // cleanBeforeStart and start on it.
            provConf.setObjectName(oname);

            setAttributes(oname, provConf.getProperties());

            // add AttributeChange Listener to ObjectName
            addAttributeChangeNotificationListener(oname);

            providers.put(provConf.getName(), instance);
        }
    }

    /**
     * Applies text properties to an MBean's writable attributes, converting each through
     * constructParameter by the attribute's declared type. Properties that name read-only
     * attributes are skipped silently, while keys matching no attribute at all raise
     * UnknownAttributeException once all writable matches have been set. Example: properties {a=1,
     * zz=2} on an MBean with a writable int attribute a set a to 1, then throw for zz.
     */
    private void setAttributes(ObjectName ob, Properties properties) throws Exception {
        MBeanServer server = getMBeanServer();
        MBeanAttributeInfo[] attrs =
            server.getMBeanInfo(ob).getAttributes();
        // Every attribute name is collected, writable or not, so the check after the loop rejects
        // only keys that match no attribute.
        Set names = new HashSet();
        for (int i = 0; i < attrs.length; i++) {
            String name = attrs[i].getName();
            names.add(name);
            String prop = properties.getProperty(name);
            if (prop == null) {
                continue;
            }
            if (!attrs[i].isWritable()) {
                // Ignore.
                continue;
            }
            try {
                Object value = constructParameter(attrs[i].getType(), prop);
                Attribute attr = new Attribute(attrs[i].getName(), value);
                server.setAttribute(ob, attr);
            } catch (Exception e) {
                throw e;
            }
        }
        Iterator itor= properties.keySet().iterator();
        while (itor.hasNext()) {
            Object key = itor.next();
            if (!names.contains(key))
                throw new UnknownAttributeException(ob.toString(), key.toString());
        }
    }

    /**
     * Writes one attribute as an empty attribute element whose value text comes from the type's
     * property editor; null values and types with no editor are left out of the file.
     */
    private void writeAttribute(XmlWriter out, ObjectName ob,
                    MBeanAttributeInfo attr) throws Exception {
        // Only writable attributes are persisted.
        if (!attr.isWritable()) {
            return;
        }
        Object value = getMBeanServer().getAttribute(ob, attr.getName());
        if (value == null) {
            return;
        }
        Class klass = null;
        String typeName = attr.getType();
        // Primitive and wrapper type names map to primitive classes, for which
        // PropertyEditorManager has default editors; any other name is loaded as a class.
        if (primitives.containsKey(typeName))
            klass = (Class<?>)primitives.get(typeName);
        else
            klass = loadClass(typeName);
        PropertyEditor editor = PropertyEditorManager.findEditor(klass);
        if (editor == null) return;
        editor.setValue(value);
        out.write("<attribute");
        out.writeAttribute("name", attr.getName());
        out.writeAttribute("value", editor.getAsText());
        out.writeln("/>");
    }

    /**
     * Converts the text value to an object of the named type
     * using the type's property editor.
     */
    private Object constructParameter(String typeName, String str)
                  throws ClassNotFoundException, IllegalArgumentException {
        // Example: type java.lang.Integer with text "42" resolves to int.class, whose editor
        // parses the text into the Integer 42; a type with no editor throws
        // IllegalArgumentException.
        Class klass = null;
        if (primitives.containsKey(typeName))
            klass = (Class<?>)primitives.get(typeName);
        else
            klass = loadClass(typeName);
        PropertyEditor editor = PropertyEditorManager.findEditor(klass);
        if (editor != null) {
            editor.setAsText(str);
            return editor.getValue();
        } else {
            throw new IllegalArgumentException("typeName is " + typeName);
        }
    }

    private Class< ? > loadClass(String name) throws ClassNotFoundException {
        Class< ? > klass;
        // Ensure that the ClassLoader variable is not null.
        ClassLoader classLoader = this.classLoader;
        // Falls back to the calling thread's context loader when none was captured at
        // construction.
        if (classLoader == null) {
            classLoader = Thread.currentThread().getContextClassLoader();
        }
        klass = classLoader.loadClass(name);
        return klass;
    }

    private void saveConfig() throws IOException {
        File tmp  = Config.getFile(TEMP_CONFIG_FILE);
        File xml = Config.getFile(STORE_CONFIG_FILE);
        synchronized (syncSaveConf) {
            XmlWriter writer = null;
            try {
                writer = new XmlWriter(new OutputStreamWriter(
                                new FileOutputStream(tmp), "UTF-8"));
                writer.writeXmlDeclaration("UTF-8");
                writer.writeDocType("store-providers",
                        "-//Fensalor//DTD Fensalor Data Source Configuration 1.0//EN",
                        "http://www.fensalor.com/dtds/mqstore_1_0.dtd");
                writer.writeln();
                writer.writeln("<store-providers>");
                writer.indentPlus();

                // The type-to-class mapping is written before the provider elements.
                this.config.writeMapping(writer);

                Iterator<StoreProviderConfig> itor =
                    this.config.getProviders().iterator();
                while(itor.hasNext()) {
                    StoreProviderConfig cfg = itor.next();
                    writer.write("<store-provider");
                    writer.writeAttribute("name", cfg.getName());
                    // Class and type are written only when set, matching loading, which accepts
                    // either one.
                    if (cfg.getClazz() != null) {
                        writer.writeAttribute("class", cfg.getClazz());
                    }
                    if (cfg.getType() != null) {
                        writer.writeAttribute("type", cfg.getType());
                    }
                    writer.writeln(">");
                    writer.indentPlus();

                    if (cfg.getDescription() != null) {
                        writer.writeTaggedText("description",
                                        cfg.getDescription());
                        writer.writeln();
                    }
                    // Attribute values are read live from the registered MBean rather than from
                    // the config properties, so the file holds the current writable settings; a
                    // provider with no MBean gets only its name, class, type and description.
                    ObjectName ob = getProviderObjectName(cfg.getName());
                    if (ob != null) {
                        MBeanAttributeInfo[] attrs = null;
                        try {
                            MBeanInfo info = getMBeanServer().getMBeanInfo(ob);
                            attrs = info.getAttributes();
                        } catch (Exception e) {
                        }
                        if (attrs != null) {
                            for (int i = 0; i < attrs.length; i++) {
                                // An attribute that cannot be read or written is left out, and the
                                // remaining attributes are still written.
                                try {
                                    writeAttribute(writer, ob, attrs[i]);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    writer.indentMinus();
                    writer.writeln("</store-provider>");
                }
                writer.indentMinus();
                writer.writeln("</store-providers>");
                writer.close();

                // The old file is deleted and the temporary file is renamed in its place only
                // after the writer has closed.
                xml.delete();
                tmp.renameTo(xml);
            } catch (IOException ex) {
                // On a write error the temporary file is removed and the error is rethrown.
                if (writer != null) {
                    writer.close();
                    tmp.delete();
                }
                throw ex;
            }
            finally {
                // Cleared even when the save fails, so a failed save is not retried until another
                // change sets the flag.
                this.configChanged = false;
            }
        }
    }

    /**
     * Maps primitive and wrapper type names, as reported in MBean attribute info, to primitive
     * classes; wrappers also map to the primitive, so both kinds share the primitive's editor.
     */
    private static Map<String, Class<?>> primitives = Utils.newMap();

    static {
        primitives.put("boolean", Boolean.TYPE);
        primitives.put("byte", Byte.TYPE);
        primitives.put("short", Short.TYPE);
        primitives.put("long", Long.TYPE);
        primitives.put("int", Integer.TYPE);
        primitives.put("float", Float.TYPE);
        primitives.put("double", Double.TYPE);
        primitives.put("java.lang.Boolean", Boolean.TYPE);
        primitives.put("java.lang.Byte", Byte.TYPE);
        primitives.put("java.lang.Short", Short.TYPE);
        primitives.put("java.lang.Long", Long.TYPE);
        primitives.put("java.lang.Integer", Integer.TYPE);
        primitives.put("java.lang.Float", Float.TYPE);
        primitives.put("java.lang.Double", Double.TYPE);
    }

    /**
     * Passes only attribute change notifications on to handleNotification.
     */
    private NotificationFilter attributeChangeFilter = new NotificationFilter() {
        private static final long serialVersionUID = -2746725917574735878L;
        @Override
        public boolean isNotificationEnabled(Notification notification) {
            String type = notification.getType();
            if (type != null &&
                type.equals(AttributeChangeNotification.ATTRIBUTE_CHANGE)) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Registers this manager as a listener for attribute changes on a provider MBean; a
     * RuntimeOperationsException is ignored and leaves that provider unwatched, while an unknown
     * name becomes an InternalError.
     */
    private void addAttributeChangeNotificationListener(ObjectName name) {
        try {
            getMBeanServer().addNotificationListener(name,
                            this, attributeChangeFilter, null);
        } catch (RuntimeOperationsException e) {
        } catch (InstanceNotFoundException ex) {
            throw new InternalError();
        }
    }


    //============================================================
    // implement handleNotification
    //============================================================
    private ScheduledFuture< ? > trigger = null;
    /**
     * Shared by the timer task, the notification handler and the mutators; changes set it, and
     * startConfigUpdater and each save clear it.
     */
    private boolean configChanged = false;
    /**
     * Delay in milliseconds before the first check and between checks, so a change is saved within
     * about 10 seconds.
     */
    private static final long SAVE_CONFIG_PERIOD = 10000;

    @Override
    public void handleNotification(Notification notif, Object handback) {
        // Changes that arrive while the updater is stopped, such as those made during loadConfig,
        // are not recorded.
        if (trigger == null) {
            return;
        }
        try {
            ObjectName ob = (ObjectName) notif.getSource();
            String attrName =
                ((AttributeChangeNotification) notif).getAttributeName();
            MBeanInfo info = getMBeanServer().getMBeanInfo(ob);
            MBeanAttributeInfo[] attrs = info.getAttributes();
            // Only a change to a writable attribute marks the config dirty, because saveConfig
            // persists only writable attributes; a read-only match returns early, and a name that
            // is not found falls through and sets the flag.
            for (int i = 0, n = attrs.length; i < n; i++) {
                if (attrName.equals(attrs[i].getName())) {
                    if (attrs[i].isWritable()) {
                        break;
                    } else {
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including a notification that is not an AttributeChangeNotification,
            // discards the change.
            return;
        }

        configChanged = true;
    }

    public boolean isConfigChanged() {
        return configChanged;
    }

    /**
     * Replaces any running timer task and clears the flag; it is synchronized with
     * stopConfigUpdater so only one thread at a time swaps the trigger field.
     */
    public synchronized void startConfigUpdater() {
        if (trigger != null) {
            trigger.cancel(true);
        }
        configChanged = false;
        class Trigger implements Runnable {
            @Override
            public void run() {
                if (isConfigChanged()) {
                    try {
                        saveConfig();
                    } catch (Throwable e) {
                        log.error("Error occured when save " + STORE_CONFIG_FILE, e);
                    }
                }
            }
        }
        // Errors inside the task are logged, not propagated, because a scheduled task that throws
        // would stop all its later runs.
        trigger = Config.getTimer().scheduleWithFixedDelay(
                new Trigger(), SAVE_CONFIG_PERIOD, SAVE_CONFIG_PERIOD,
                TimeUnit.MILLISECONDS);
    }

    public synchronized void stopConfigUpdater() {
        if (trigger != null) {
            trigger.cancel(true);
            trigger = null;
        }
        // A final save writes out any change made since the last timer run.
        try {
            if (isConfigChanged()) {
                saveConfig();
            }
        } catch (IOException e) {
            log.error("Error occured when save " + STORE_CONFIG_FILE, e);
        }
    }

    /**
     * get class name by provider type
     * @param type
     * @return
     */
    public String getClassName(String type) {
        // A type with no mapping entry gives null.
        return this.config.getMapping().getProperty(type);
    }

    @Override
    public Properties getTypes() {
        return this.config.getMapping();
    }

    @Override
    public Set<String> getProviderNames() {
        Set names = new HashSet();
        for(StoreProviderConfig config:this.config.getProviders()) {
            names.add(config.getName());
        }
        return names;
    }

    @Override
    public Set<String> getProviderNames(Boolean isFileStore) {
        // null means no filter; true keeps DBM_4File and Berkeley_4File providers, and false keeps
        // all others. Example: provider x of type Berkeley_4File and provider y of another type
        // give {x} for true and {y} for false.
        if (isFileStore == null) {
            return getProviderNames();
        }
        Set names = new HashSet();
        for(StoreProviderConfig config:this.config.getProviders()) {
            if (config.getStoreProviderType().equals(StoreProviderType.DBM_4File)
                || config.getStoreProviderType().equals(StoreProviderType.Berkeley_4File)) {
                if (isFileStore) {
                    names.add(config.getName());
                }
            } else {
                if (!isFileStore) {
                    names.add(config.getName());
                }
            }
        }
        return names;
    }

    @Override
    public Set<String> getProviderNames(String providertype) {
        Set names = new HashSet();
        for(StoreProviderConfig config:this.config.getProviders()) {
            // Matches the configured type string, not the StoreProviderType, so providers
            // configured only by class have a null type and never match.
            if (providertype.equals(config.getType())) {
                names.add(config.getName());
            }
        }
        return names;
    }

    public void addProviderType(String type, String className) throws Exception {
        // Only marks the mapping change for saving; providers that are already registered are not
        // affected.
        config.addProviderType(type,className);
        this.configChanged = true;
    }

    public String removeProviderType(String type) throws Exception {
        String clsname = config.removeProviderType(type);
        this.configChanged = true;
        return clsname;
    }

    @Override
    public StoreProviderConfig removeStoreProvider(String name) throws Exception {
        ObjectName objName = getProviderObjectName(name);
        if (objName == null) {
            throw new Exception("MQStoreProvider " + name + " not found");
        }
        // The MBean is unregistered before the map and config entries are removed; the provider is
        // not stopped here, and ManagedStoreProvider.removeService stops it before calling in.
        getMBeanServer().unregisterMBean(objName);
        synchronized (providers) {
            providers.remove(name);
        }
        StoreProviderConfig config = this.config.removeProviderConfig(name);
        this.configChanged = true;
        return config;
    }

    @Override
    public StoreProviderConfig viewMQStoreProvider(String name) throws Exception {
        return this.config.viewMQStoreProvider(name);
    }
    @Override
    public ObjectName getProviderObjectName(String name) {
        Set set = MBeanUtils.queryObjectName(MQType.StoreProvider, name, getMBeanServer());
        // When several MBeans match, the first in the set's iteration order is returned; no match
        // gives null.
        return set.size()>0?((ObjectName[])set.toArray(new ObjectName[set.size()]))[0]:null;
    }

    @Override
    public StoreProviderType getStoreProviderType(ObjectName objName) {
        // The type is read from the object name's subType key and must match a StoreProviderType
        // constant name, or valueOf throws IllegalArgumentException.
        String str = objName.getKeyProperty("subType");
        if (str==null) {
            throw new IllegalArgumentException("objectName '"+objName+"'");
        }
        return StoreProviderType.valueOf(str);
    }

    @Override
    public String getConfigFile() {
        return this.configFile;
    }

    @Override
    public void setConfigFile(String cnfFile) {
        String oldConfigFile = this.configFile;
        this.configFile = cnfFile;
        sendAttributeChangeNotification("ConfigFile", oldConfigFile, cnfFile);
    }

    @Override
    public List<String> getJdbcScriptFiles() {
        File folder = Config.getFile("dbscript/");
        final ArrayList files = new ArrayList();
        // The filter collects names as a side effect and the array returned by list is discarded.
        // A name must be longer than four characters and end in .sql in any case, so "a.SQL" is
        // kept and ".sql" alone is not.
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.length()>4 && ".sql".equalsIgnoreCase(name.substring(name.length()-4))) {
                    files.add(name);
                    return true;
                } else {
                    return false;
                }
            }
        };
        // If the folder is missing or is not a directory, the filter is never called and the list
        // stays empty.
        folder.list(filter);
        return files;
    }

    /**
     * Called by providers when their clean-before-start or lazy setting changes, so the timer
     * saves the new value.
     */
    public void triggerChanged() {
        this.configChanged = true;
    }
}
