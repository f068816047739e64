/*
 * Loads service configs from one or more files through parsers keyed by file name, registers each
 * configured class as an MBean on the given server, and writes the configs back to their files.
 * parse(File) sets up the default parser, which addConfig uses for configs that have no file;
 * parse(File, parser) adds further files. registerMQService builds each bean from its constructor
 * arguments, registers it, applies its text attributes and listens for attribute changes. Those
 * changes set configChanged, and while the task from startConfigUpdater runs it saves through
 * every parser once the flag is set, reading the current MBean values back through
 * ServiceConfigCallback.
 */
package com.fensalor.mq.config.service;

import com.fensalor.mq.config.base.AbstractConfigContainer;
import com.fensalor.server.Config;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;

/**
 * Container used to collect/store/parser/save the MQs resources xml objects
 *
 */

public class ServiceConfigContainer extends
        AbstractConfigContainer<MQServiceConfig>implements
        NotificationListener {

    /**
     * The server on which MBeans are created, registered, read and written; it is also queried for
     * attribute metadata.
     */
    private MBeanServer server;
    /**
     * The default parser, set once by parse(File). addConfig puts configs with no file name into
     * it.
     */
    private ServiceConfigParser parser;

    public ServiceConfigContainer(MBeanServer s) {
        server = s;
    }

    public LinkedList<MQServiceConfig> getDefaultConfigs() {
        // Before parse(File) has run there is no default parser, so a new empty list is returned,
        // and changes to that list are not kept.
        if (parser != null) {
            return parser.getConfigList();
        }
        return new LinkedList<MQServiceConfig>();
    }

    /**
     * Get all ServicesConfig
     */
    @Override
    protected List<MQServiceConfig> getResourceConfigs() {
        // Joins the lists of every registered parser in the order the parsers were added, because
        // parsers is a LinkedHashMap.
        List tmp = new LinkedList();
        for (ServiceConfigParser p : parsers.values()) {
            tmp.addAll(p.getConfigList());
        }
        return tmp;
    }
    
    public synchronized MQServiceConfig removeConfig(MQServiceConfig config) {
        MQServiceConfig firstResult = super.removeConfig(config);
        // Removing one config drops the whole parser of its file. All other configs from that file
        // then also leave getResourceConfigs and are no longer saved.
        if (firstResult != null) {
            String fileName = firstResult.getConfigFileName();
            if (fileName != null) {
                parsers.remove(fileName);
                this.configChanged = true;
            }
        }
        return firstResult;
    }
    
    public synchronized Map<String, MQServiceConfig> removeConfig(Object type) {
        Map<String, MQServiceConfig> firstResultMap = super.removeConfig(type);
        Collection<MQServiceConfig> firstResults = firstResultMap.values();
        // The file parser of each removed config is dropped; configs without a file name leave
        // parsers untouched.
        for (MQServiceConfig ff : firstResults) {
            if (ff != null) {
                String fileName = ff.getConfigFileName();
                if (fileName != null) {
                    parsers.remove(fileName);
                }
            }
        }
        return firstResultMap;
    }
    
    public synchronized MQServiceConfig removeConfig(Object type, String name) {
        MQServiceConfig result = super.removeConfig(type, name);
        if (result != null) {
            String fileName = result.getConfigFileName();
            if (fileName != null) {
                parsers.remove(fileName);
            }
        }
        return result;
    }

    /**
     * The config lists are read from the parsers in getResourceConfigs, so nothing is stored from
     * here.
     */
    @Override
    protected void setResourceConfigs(List<MQServiceConfig> configs) {
        // do nothing
    }

    
    /**
     * The factory used by parse(File) for the default parser; each call returns a new parser with
     * no file set.
     */
    public ServiceConfigParser getServiceConfigParser() {
        return new ServiceConfigParser();
    }

    /**
     * Add config to a specific parser.
     */
    public synchronized void addConfig(MQServiceConfig newConfig,
            ServiceConfigParser newParser) {
        // The config enters the base container before any parser check, and nothing here undoes
        // that if one of the exceptions below is thrown.
        super.addConfig(newConfig);
        String configFileName = newConfig.getConfigFileName();
        ServiceConfigParser parser = parsers.get(configFileName);
        if (null == newParser) {
            // With no parser given and no file name, the config takes the default parser's file
            // name and is added to that parser. This needs parse(File) to have set the default
            // parser first.
            if (configFileName == null) {
                newConfig.setConfigFileName(this.parser.getConfigFile()
                        .getName());
                this.parser.addConfig(newConfig);
            } else {
                // A config that names a file needs a parser already registered under that name.
                if (parser != null) {
                    parser.addConfig(newConfig);
                } else {
                    throw new IllegalArgumentException("Parser of file "
                            + configFileName + " not exists check config:"
                            + newConfig);
                }
            }
            configChanged = true;
        } else {
            // For the first config of a file name, newParser is registered under that name.
            if (parser == null) {
                newParser.addConfig(newConfig);
                synchronized (parsers) {
                    parsers.put(configFileName, newParser);
                }
                configChanged = true;
            } else {
                // A second parser for the same file is accepted only if it equals the registered
                // one, so addConfig never binds one file to two different parsers.
                if(parser.equals(newParser)){
                    parser.addConfig(newConfig);
                    configChanged = true;
                }else{
                    throw new IllegalArgumentException("Parser exists but not equal.existed:["+parser+"],recieved:["+newParser+"]");
                }
            }
        }
    }

    /**
     * Parser the MQ Services via default constructor,For local use.
     */
    @Override
    public void parse(File configFile) throws Exception {
        // Only one default parser is allowed per container; a second call fails whatever file it
        // names.
        if (parser != null) {
            throw new Exception("default ServiceConfigParser exists,"
                    + "can't not parser " + configFile);
        }
        this.parser = getServiceConfigParser();
        if (parser == null) {
            throw new Exception("ServiceConfigParser is null");
        }
        // The file must be set before parse() reads it.
        parser.setConfigFile(configFile);
        parser.parse();

        // Parsers are keyed by the bare name from File.getName, so files with the same name in
        // different directories share one key. If that key already exists, the existing entry is
        // kept and the new default parser is not registered, so saveConfig will not write through
        // it.
        if (!parsers.containsKey(configFile.getName())) {
            parsers.put(configFile.getName(), parser);
        }
        Map tmp = new LinkedHashMap();
        List configs = parser.getConfigList();
        // Copies the parsed configs into the inherited mConfigs, keyed by list2Map; a key that is
        // already present is overwritten.
        tmp = list2Map(configs);
        Iterator keys = tmp.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            ((Map) mConfigs).put(key, tmp.get(key));
        }

    }
    /**
     * Parser custom Parser and configFile,For local use
     */
    public void parse(File configFile,
            ServiceConfigParser parser) throws Exception {
        if (parser == null) {
            throw new Exception("ServiceConfigParser is null");
        }
        // A file name that is already registered is refused before this parser reads anything.
        if (parsers.containsKey(configFile.getName())) {
            throw new Exception("file " + configFile + " has already parsed");
        } else {
            parser.setConfigFile(configFile);
            parser.parse();
            // Writes to parsers in this method and in removeParser lock the map itself, because
            // this method is not synchronized on the container.
            synchronized (parsers) {
                parsers.put(configFile.getName(), parser);
            }
        }
        
        // As in parse(File), the parsed configs are merged into mConfigs and overwrite equal keys.
        Map tmp = new LinkedHashMap();
        List configs =  parser.getConfigList();
        tmp = list2Map(configs);
        Iterator keys = tmp.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            ((Map) mConfigs).put(key, tmp.get(key));
        }
    }
    
    /**
     * 除去该解析对象，之后以外部存在的mConfig为主。既文件即使存在，也不去理，若mConfig 没有该资源了，则该资源即使文件中存在，也不去修改文件。
     */
    public ServiceConfigParser removeParser(ServiceConfigParser<MQServiceConfig> parser){
        synchronized (parsers) {
            // The lookup is by the parser's file name only, so whichever parser is registered
            // under that name is removed and returned; if none is, the result is null.
            return parsers.remove(parser.getConfigFile().getName());
        }
    }
    
    /**
     * Parsers keyed by bare config file name, in insertion order. saveConfig writes through each
     * entry and getResourceConfigs reads their lists.
     */
    private Map<String, ServiceConfigParser> parsers = new LinkedHashMap();
    /**
     * The loader used by loadClass when it is set; otherwise the thread context loader is used.
     */
    private ClassLoader classLoader;

    /**
     * Handle of the periodic save task. It is non-null only between startConfigUpdater and
     * stopConfigUpdater, and handleNotification ignores changes while it is null.
     */
    private ScheduledFuture trigger = null;

    /**
     * Set when configs are added or removed and when a writable attribute changes. It is cleared
     * by startConfigUpdater and after every parser has saved without error.
     */
    private boolean configChanged = false;
    /**
     * Used both as the initial delay and as the delay between save checks, in milliseconds (10
     * seconds).
     */
    private static final long SAVE_CONFIG_PERIOD = 10000l;
    

    @Override
    public void handleNotification(Notification notification, Object arg1) {
        if (trigger != null) {
            try {
                // Notifications arrive through attributeChangeFilter, so only the ATTRIBUTE_CHANGE
                // type reaches here and the cast holds. The source is read as the MBean's
                // ObjectName.
                ObjectName name = (ObjectName) notification.getSource();
                
                String attribute =((AttributeChangeNotification)notification).getAttributeName();
                // An attribute missing from the MBean info counts as writable. Example: a change
                // to a read-only attribute returns without marking, while a change to a writable
                // one sets configChanged.
                boolean access = true;
                MBeanAttributeInfo[] attributeInfos = this.server
                        .getMBeanInfo(name).getAttributes();
                for (MBeanAttributeInfo attributeInfo : attributeInfos) {
                    if (attribute.equals(attributeInfo.getName())) {
                        access = attributeInfo.isWritable();
                        break;
                    }
                }
                if (!access)
                    return;
            } catch (Exception e) {
                // Any failure to read the MBean info leaves configChanged as it was.
                return;
            }
            configChanged = true;
        }
    }

    public boolean isConfigChanged() {
        return configChanged;
    }
    public synchronized void stopConfigUpdater() {
        if (trigger != null) {
            // cancel(true) may interrupt a save that is already running.
            trigger.cancel(true);
            trigger = null;
        }
    }
    public synchronized void startConfigUpdater() {
        // Any earlier task is cancelled so that only one save task runs. The flag is then reset,
        // so changes made before this call are not saved until another change happens.
        if (trigger != null)
            trigger.cancel(true);
        configChanged = false;

        class Trigger implements Runnable {
            public void run() {
                // Saves only when the flag is set. Errors are printed and caught here, so they
                // never leave run() and the task keeps its schedule.
                if (isConfigChanged()) {
                    try {
                        saveConfig();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Config.getTimer() supplies the scheduler. With a fixed delay, each check starts 10
        // seconds after the previous run ends.
        trigger = (ScheduledFuture) Config.getTimer().scheduleWithFixedDelay(
                new Trigger(), SAVE_CONFIG_PERIOD, SAVE_CONFIG_PERIOD,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Given to each parser when saving; it turns the MBean's live attribute values back into text
     * for the attribute names the config lists.
     */
    class ServiceConfigCallback implements AttributeCallback {

        @Override
        public Map<String, String> getAttributes(MQServiceConfig mqConfig) {
            Map attributes = new LinkedHashMap();

            // A config without attributes yields an empty map, so nothing is read from the server.
            if (mqConfig.getAttributes() == null
                    || mqConfig.getAttributes().size() == 0)
                return attributes;

            ObjectName objectName = mqConfig.getObjectName();
            MBeanAttributeInfo[] attributeInfos = null;
            // If the MBean info can't be read, for example because nothing is registered under
            // that name, the empty map is returned.
            try {
                attributeInfos = server.getMBeanInfo(objectName).getAttributes();
            } catch (Exception e) {
                // ignore
            }
            if (attributeInfos != null) {
                Map mapAttrs = new HashMap();
                for (MBeanAttributeInfo info : attributeInfos)
                    mapAttrs.put(info.getName(), info);

                // Only names listed in the config are read. A name the MBean lacks, a null value,
                // a type with no PropertyEditor or any failure for one attribute is skipped, so
                // the result can hold fewer keys than the config.
                Iterator keys = mqConfig.getAttributes().keySet().iterator();

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    try {
                        MBeanAttributeInfo info = (MBeanAttributeInfo) mapAttrs.get(key);
                        if (info == null) {
                            continue;
                        }
                        Object value = server.getAttribute(objectName, info.getName());
                        if (value == null)
                            continue;

                        PropertyEditor editor = null;
                        String type = info.getType();
                        Class clazz = null;
                        // Type names go through the same primitives table as in
                        // constructParameter, so saving and loading look up the editor for the
                        // same class.
                        if (primitives.containsKey(type)) {
                            clazz = (Class) primitives.get(type);
                        } else {
                            clazz = loadClass(type);
                        }
                        editor = PropertyEditorManager.findEditor(clazz);

                        if (editor != null) {
                            editor.setValue(value);
                            attributes.put(info.getName(), editor.getAsText());
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            return attributes;
        }
    }

    /**
     * If not changed ,still saved!
     * 
     * @throws Exception
     *             while save failed.
     */
    public void saveConfig() throws Exception {
        // Each parser saves with a new callback. An exception from one parser stops the loop and
        // skips the flag reset, so the periodic task tries again on its next run.
        Iterator psers = parsers.values().iterator();
        while (psers.hasNext()) {
            ServiceConfigParser parser = (ServiceConfigParser) psers.next();
            parser.save(new ServiceConfigCallback());
        }
        configChanged = false;
    }

    public List<ObjectInstance> registerMQService(
            List<? extends MQServiceConfig> configs) throws Exception {
        // Configs are registered in list order and a null instance is left out. The first
        // exception stops the loop, and the MBeans registered before it stay registered.
        List<ObjectInstance> mbeans = new LinkedList<ObjectInstance>();
        Iterator<? extends MQServiceConfig> cs = configs.iterator();
        while (cs.hasNext()) {
            MQServiceConfig mc = cs.next();
            ObjectInstance mbean = registerMQService(mc);
            if (mbean != null) {
                mbeans.add(mbean);
            }
        }
        return mbeans;
    }

    public ObjectInstance registerMQService(MQServiceConfig mc)
            throws Exception {
        String className = mc.getClassName();
        ObjectName objectName = mc.getObjectName();
        List<String> types = mc.getArgumentTypes();
        List<Object> values = mc.getArgumentValues();
        String[] paramTypes = null;
        Object[] params = null;

        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

        // Text argument values are converted to typed objects in a separate array, so the
        // config keeps its strings.
        if (types != null && types.size() > 0) {
            params = new Object[values.size()];
            values.toArray(params);

            // Example: types ["int","long"] with values ["5","7"] give params [Integer 5, Long 7]
            // and paramTypes ["int","long"].
            for (int i = 0; i < types.size(); i++) {
                String type = types.get(i);
                String value = (String) values.get(i);
                Object newValue = constructParameter(type, value);
                params[i] = newValue;
            }

            paramTypes = new String[types.size()];
            types.toArray(paramTypes);
        }

        Object mbean = null;
        // The class is loaded through the thread context loader, so a ClassNotFoundException stops
        // registration before any bean exists.
        Class clazz = contextClassLoader.loadClass(className);
        // With arguments, the server instantiates the class by name itself and picks the
        // constructor that matches paramTypes.
        if (paramTypes != null) {
            // JMX方式，自己控制命名
            mbean = server.instantiate(className, params, paramTypes);
        } else {
            // JMX方式，自动命名,安装发送命名。
            try {
                // Without arguments, a constructor taking a String receives the config name. A
                // class without such a constructor is built with its no-argument constructor.
                Constructor ctor = clazz
                        .getConstructor(new Class[] { String.class });
                mbean = ctor.newInstance(new Object[] { mc.getName() });
            } catch (NoSuchMethodException ex) {
                mbean = clazz.newInstance();
            }
        }

        // 注册并设置属性
        ObjectName name = null;
        ObjectInstance inst = null;
        // objectName may be null here, and JMX then needs the bean itself to supply its name. The
        // name actually registered is copied back into the config.
        inst = server.registerMBean(mbean, objectName);
        name = inst.getObjectName();
        mc.setObjectName(name);
        // Attributes are applied after registration so they can be checked against the registered
        // MBean's info; a failure there leaves the MBean registered.
        if (mc.getAttributes() != null) {
            setAttributes(name, mc.getAttributes());
        }

        // 增加属性修改通知
        addAttributeChangeNotificationListener(name);
        return inst;
    }

    /**
     * Passes only notifications whose type is ATTRIBUTE_CHANGE; a null type is rejected.
     */
    private NotificationFilter attributeChangeFilter = new NotificationFilter() {
        public boolean isNotificationEnabled(Notification notification) {
            String type = notification.getType();
            if (type == null)
                return false;
            if (type.equals(AttributeChangeNotification.ATTRIBUTE_CHANGE)) {
                return true;
            }
            return false;
        }
    };

    public void addAttributeChangeNotificationListener(ObjectName objectName) {
        try {
            server.addNotificationListener(objectName, this,
                    attributeChangeFilter, null);
        } catch (RuntimeOperationsException e1) {
            // Notification No Support
        } catch (InstanceNotFoundException e) {
            // When called from registerMQService the name has just been registered, so a missing
            // instance is reported as an InternalError instead of a checked exception.
            throw new InternalError();
        }
    }

    public void setAttributes(ObjectName objectName, Map<String, String> attrs)
            throws Exception {
        // Walks the MBean's declared attributes in MBeanInfo order and sets each one the map
        // names. A read-only target throws, and any attributes already set before the throw stay
        // set.
        MBeanInfo info = server.getMBeanInfo(objectName);
        MBeanAttributeInfo[] attributeInfos = info.getAttributes();
        Set<String> checkedName = new HashSet<String>();
        for (MBeanAttributeInfo attributeInfo : attributeInfos) {
            String attributeName = attributeInfo.getName();
            checkedName.add(attributeName);
            String attributeValue = attrs.get(attributeName);
            if (attributeValue != null) {
                try {
                    if (attributeInfo.isWritable()) {
                        Object obj = constructParameter(attributeInfo.getType(),
                                attributeValue);
                        Attribute attribute = new Attribute(
                                attributeInfo.getName(), obj);
                        server.setAttribute(objectName, attribute);
                    } else {
                        throw new RuntimeException(
                                "unable to set Attribute to " + objectName
                                        + ",Attribute " + attributeName
                                        + " is not writable ");
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        }
        // Keys the MBean doesn't declare fail only after all known ones were applied. Example:
        // {Size=5, Other=1} on an MBean declaring only Size sets Size, then throws for Other.
        for(String key:attrs.keySet()){
            if(!checkedName.contains(key)){
                throw new RuntimeException("The attribute name'"+key+"' is not supported in "+objectName+".Please check the config file.");
            }
        }
    }

    /**
     * Converts text to a typed value with the JavaBeans PropertyEditor for the type. For example,
     * ("java.lang.Integer", "42") maps to int.class and yields Integer 42. A type with no editor
     * throws IllegalArgumentException whose message is the type name joined directly to the text.
     */
    private Object constructParameter(String primitiveType, String str)
            throws ClassNotFoundException, IllegalArgumentException {
        PropertyEditor editor = null;
        Class clazz = null;
        if (primitives.containsKey(primitiveType)) {
            clazz = (Class) primitives.get(primitiveType);
        } else {
            clazz = loadClass(primitiveType);
        }
        editor = PropertyEditorManager.findEditor(clazz);
        if (editor != null) {
            editor.setAsText(str);
            return editor.getValue();
        } else {
            throw new IllegalArgumentException(primitiveType + str);
        }
    }

    private Class<?> loadClass(String name) throws ClassNotFoundException {
        ClassLoader loader = classLoader;
        if (classLoader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        return loader.loadClass(name);
    }

    /**
     * Primitive names and wrapper names both map to the primitive class, so "int" and
     * "java.lang.Integer" use the same editor lookup.
     */
    private static Map<String, Class<?>> primitives = new HashMap<String, Class<?>>();

    static {
        primitives.put("boolean", boolean.class);
        primitives.put("byte", byte.class);
        primitives.put("short", short.class);
        primitives.put("long", long.class);
        primitives.put("int", int.class);
        primitives.put("float", float.class);
        primitives.put("double", double.class);
        primitives.put("java.lang.Boolean", boolean.class);
        primitives.put("java.lang.Byte", byte.class);
        primitives.put("java.lang.Short", short.class);
        primitives.put("java.lang.Long", long.class);
        primitives.put("java.lang.Integer", int.class);
        primitives.put("java.lang.Float", float.class);
        primitives.put("java.lang.Double", double.class);
    }
}
