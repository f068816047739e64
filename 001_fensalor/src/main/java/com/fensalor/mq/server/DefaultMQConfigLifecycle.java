/*
 * Drives the lifecycle of the services described in one configuration source. An MQConfigParser
 * built from the config item holds the list of MQServiceConfig entries; the methods here turn
 * entries into objects, register them as MBeans in the container, apply their attributes, and
 * start, stop, remove or unregister them while walking that list. A change-listener registration
 * obtained from the ConfigManager at construction is notified through triggerChanged when entries
 * are added or removed, and on a change its callback saves the parser's state through the
 * AttributeCallback. Entries enter the list through parse or addConfig.
 */
package com.fensalor.mq.server;

import com.fensalor.logging.Logger;
import com.fensalor.mq.config.Constructable;
import com.fensalor.mq.config.Convertible;
import com.fensalor.mq.config.base.ConfigChangedListener;
import com.fensalor.mq.config.base.ConfigChangedListenerRegistration;
import com.fensalor.mq.config.base.ConfigManager;
import com.fensalor.mq.config.base.MQConfigParser;
import com.fensalor.mq.config.service.AttributeCallback;
import com.fensalor.mq.config.service.MQServiceConfig;
import com.fensalor.mq.container.MQMicroContainer;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Most public methods are synchronized on this instance, but release, both create methods,
 * createAndRegister(MQServiceConfig), setDirectAttributes, setAttributes and removeConfig(String,
 * boolean) are not.
 */
public class DefaultMQConfigLifecycle implements MQConfigLifecycle {

	/**
	 * Holds the entry list; each list-based method reads it through getConfigList.
	 */
	private MQConfigParser parser;

	private ConfigManager configMgr;

	private MQMicroContainer server;

	private Logger log;

	private AttributeCallback callback;

	private MQConfigItem configItem;

	/**
	 * Registration for the inner listener; cancelled by stopUpdate, notified with triggerChanged
	 * on add or remove, and given the name of each object this class registers.
	 */
	private ConfigChangedListenerRegistration listener;

	/**
	 * The change listener is registered here, before any parse, and stays registered until
	 * stopUpdate cancels it.
	 */
	public DefaultMQConfigLifecycle(MQConfigItem configItem, ConfigManager configMgr, AttributeCallback callback) {
		super();
		this.configItem = configItem;
		this.parser = new MQConfigParser(configItem);
		this.configMgr = configMgr;
		this.server = configMgr.getMQMicroContainer();
		this.log = configItem.getLogger();
		this.callback = callback;
		this.listener = configMgr.registerConfigChangedListener(new DefaultMQConfigChangedListener());
	}

	@Override
	public void release() {
		configItem = null;
		configMgr = null;
		log = null;
		server = null;
		parser.release();
		parser = null;
		callback = null;
		log = null;
	}

	@Override
	public synchronized int parse() throws Exception {
		parser.parse();
		List<MQServiceConfig> configs = parser.getConfigList();
		return configs.size();
	}


	@Override
	public synchronized void startUpdate() {

	}

	@Override
	public synchronized void stopUpdate() {
		configMgr.cancel(listener);
	}

	/**
	 * Reacts to a configuration change by saving the parser's state with the attribute callback; a
	 * failure is logged rather than rethrown to the notifier.
	 */
	class DefaultMQConfigChangedListener implements ConfigChangedListener {

		@Override
		public void onChanged() {
			try {
				parser.save(callback);
			} catch (Throwable t) {
				log.warning("fail to save config to " + configItem.getFileName(), t);
			}
		}

	}

	/**
	 * Nothing happens unless the parser actually removed the entry; otherwise false is returned.
	 * remove is invoked before unregistering because the container call addresses the object by
	 * its registered name. If either container call throws, the entry is already gone from the
	 * list and triggerChanged is skipped.
	 */
	@Override
	public synchronized boolean removeConfig(MQServiceConfig config, boolean invokeRemove, boolean unregister)
			throws Exception {
		if (parser.removeConfig(config)) {
			if (invokeRemove) {
				server.invoke(config.getObjectName(), "remove", new Object[] {}, new String[] {});
			}
			if (unregister) {
				try {
					server.unregisterMBean(config.getObjectName());
				} catch (Exception e) {
					throw e;
				}
			}
			listener.triggerChanged(false);
			return true;
		}
		return false;
	}

	/**
	 * Calls the object's public no-argument remove by reflection on the object itself, so it still
	 * works after the object has been unregistered from the container.
	 */
	private void invokeRemove(Object mbean)
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		Method removeMethod = mbean.getClass().getMethod("remove");
		removeMethod.invoke(mbean);
	}

	/**
	 * The managed object is fetched before any unregistration so it can still be reached by
	 * reflection when unregisterFirst is true; remove and unregister both always run, and the flag
	 * only picks their order.
	 */
	public synchronized boolean removeConfig(MQServiceConfig config, boolean invokeRemove, boolean unregister,
			boolean unregisterFirst) throws Exception {
		if (parser.removeConfig(config)) {
			Object mbean = server.getManagedObject(config.getObjectName());
			if (unregisterFirst) {
				try {
					server.unregisterMBean(config.getObjectName());
				} catch (Exception e) {
					throw e;
				}
				invokeRemove(mbean);
			} else {
				invokeRemove(mbean);
				try {
					server.unregisterMBean(config.getObjectName());
				} catch (Exception e) {
					throw e;
				}
			}
			listener.triggerChanged(false);
			return true;
		}
		return false;
	}

	/**
	 * Builds the object for one entry, registers it under the entry's name, applies the entry's
	 * string attributes and adds the registered name to the change listener.
	 */
	public ObjectInstance createAndRegister(MQServiceConfig config) throws Exception {
		String clazz = config.getClassName();
		ObjectName name = config.getObjectName();
		List paramTypes = config.getArgumentTypes();
		List paramValues = config.getArgumentValues();
		ObjectInstance instance = null;
		Object obj = null;
		String[] params = null;
		Object[] values = null;
		Thread.currentThread().getContextClassLoader();
		// Worked case: types [int, java.lang.String] with values ["5", "q"] give values =
		// {constructParameter("int","5"), constructParameter("java.lang.String","q")} and params =
		// {"int", "java.lang.String"}. The value list must be at least as long as the type list,
		// or get(i) throws IndexOutOfBoundsException.
		if (paramTypes != null && paramTypes.size() > 0) {
			values = new Object[paramValues.size()];
			paramValues.toArray(values);
			// replace the textual argument values with constructed objects
			for (int i = 0; i < paramTypes.size(); i++) {
				String type = (String) paramTypes.get(i);
				String paramStr = (String) paramValues.get(i);
				Object value = configMgr.constructParameter(type, paramStr);
				// The constructed objects go into a separate array, so the config's own value
				// list keeps its strings.
				values[i] = value;
			}

			params = new String[paramTypes.size()];
			paramTypes.toArray(params);
		}
		// Loading happens first, so a missing class fails before any instantiation is attempted.
		Class<?> cls = configMgr.loadClass(clazz);
		if (params != null) {
			obj = server.instantiate(clazz, values, params);
		} else {
			// Without argument types, a constructor taking a String receives the entry's name; if
			// there is none, the no-argument constructor is used.
			try {
				Constructor<?> con = cls.getConstructor(String.class);
				obj = con.newInstance(config.getName());
			} catch (NoSuchMethodException e) {
				obj = cls.newInstance();
			}
		}
		// trying registration
		try {
			instance = server.registerMBean(obj, name);
			// The registered name can differ from the requested one, so it is read back and stored
			// in the entry before attributes are applied by name.
			name = instance.getObjectName();
			config.setObjectName(name);

			// Attributes are applied only after registration because setAttributes reaches the
			// object through the container by name.
			if (config.getAttributes() != null) {
				setAttributes(name, config.getAttributes());
			}
			// register for configuration change
			listener.addConfigChangedListener(name);
		} catch (Exception t) {
			throw t;
		}
		return instance;

	}

	/**
	 * Builds an object from a Convertible instead of a parsed entry, using a String-name
	 * constructor or else the no-argument one, then registers it, sets attributes from the
	 * Convertible's map, watches its name and optionally calls start. The register flag controls
	 * recording a new entry, not MBean registration, which always happens.
	 */
	@Override
	public ObjectInstance create(Convertible convertible, boolean register, boolean strict, boolean invokeStart)
			throws Exception {
		String clazz = convertible.getClazz();
		String name = convertible.getName();
		ObjectName oname = convertible.getObjectName();
		Class<?> cls = configMgr.loadClass(clazz);
		Object obj = null;
		try {
			Constructor<?> con = cls.getConstructor(String.class);
			obj = con.newInstance(name);
		} catch (NoSuchMethodException e) {
			Constructor<?> con = cls.getConstructor();
			obj = con.newInstance();
		}
		// trying registration
		ObjectInstance instance = null;
		try {
			instance = server.registerMBean(obj, oname);
			oname = instance.getObjectName();
			MQServiceConfig config = null;
			// A fresh entry lets setDirectAttributes record each attribute as text; it joins the
			// parser only after the attributes are set.
			if (register) {
				config = new MQServiceConfig();
				config.setObjectName(oname);
				config.setClassName(clazz);
				config.setName(name);
			}
			setDirectAttributes(oname, convertible.toAttributeList(), config, strict);
			// register for configuration change
			listener.addConfigChangedListener(oname);

			if (config != null) {
				// Passing false stops addConfig from calling createAndRegister and building a
				// second object for the same entry.
				this.addConfig(config, false);
			}
			// start runs only after the entry is recorded; if it throws, the object stays
			// registered and the entry stays in the list.
			if (invokeStart) {
				server.invoke(oname, "start", new Object[] {}, new String[] {});
			}
		} catch (Exception t) {
			throw t;
		}
		return instance;
	}

	/**
	 * Same flow as the Convertible variant, except the constructor is chosen by the
	 * Constructable's exact parameter types and called with its parameters, and a recorded entry
	 * also stores each constructor argument as text.
	 */
	@Override
	public ObjectInstance create(Constructable constructable, boolean register, boolean strict, boolean invokeStart)
			throws Exception {
		String clazz = constructable.getClazz();
		String name = constructable.getName();
		ObjectName oname = constructable.getObjectName();
		Class<?> cls = configMgr.loadClass(clazz);
		Object obj = null;
		Constructor<?> con = cls.getConstructor(constructable.getParameterTypes());
		obj = con.newInstance(constructable.getParameters());
		// trying registration
		ObjectInstance instance = null;
		try {
			instance = server.registerMBean(obj, oname);
			oname = instance.getObjectName();
			MQServiceConfig config = null;
			if (register) {
				config = new MQServiceConfig();
				config.setObjectName(oname);
				config.setClassName(clazz);
				config.setName(name);

				// Each argument is stored as its type's class name plus the editor's text, for
				// example int.class with value 5 gives ("int", "5") when an editor for int is
				// found. Without an editor the argument is skipped, leaving the entry with fewer
				// arguments than the constructor took, unless strict, where the call throws after
				// the object is already registered.
				if (constructable.getParameterTypes() != null && constructable.getParameterTypes().length > 0) {

					Class[] paramTypes = constructable.getParameterTypes();
					Object[] paramValues = constructable.getParameters();
					for (int i = 0; i < constructable.getParameters().length; i++) {
						Class typeClass = paramTypes[i];
						Object paramValue = paramValues[i];
						PropertyEditor editor = PropertyEditorManager.findEditor(typeClass);
						if (editor != null) {
							editor.setValue(paramValue);
							config.addArgument(typeClass.getName(), editor.getAsText());
						} else if (strict) {
							throw new IllegalArgumentException(
									"unable to convert to MQServiceConfig,PropertyEditor for Constructor Parameter[type="
											+ typeClass + ",value=" + paramValue + "] not found");
						}
					}
				}

			}
			setDirectAttributes(oname, constructable.toAttributeList(), config, strict);
			// register for configuration change
			listener.addConfigChangedListener(oname);
			if (config != null) {
				this.addConfig(config, false);
			}
			if (invokeStart) {
				server.invoke(oname, "start", new Object[] {}, new String[] {});
			}
		} catch (Exception t) {
			throw t;
		}
		return instance;
	}

	private NotificationFilter attributeChangeFilter = new NotificationFilter() {

		private static final long serialVersionUID = 7966396434922768129L;

		@Override
		public boolean isNotificationEnabled(Notification notification) {
			String type = notification.getType();
			if (type != null && type.equals(AttributeChangeNotification.ATTRIBUTE_CHANGE)) {
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Walks every attribute the MBean reports. Writable ones are set from attrs, and when an entry
	 * is given each is also recorded as text through a PropertyEditor for its type; read-only
	 * attributes are ignored even if attrs holds a value.
	 */
	public void setDirectAttributes(ObjectName oname, Map<String, Object> attrs, MQServiceConfig config, boolean strict)
			throws Exception {
		MBeanInfo info = server.getMBeanInfo(oname);
		MBeanAttributeInfo[] attrInfos = info.getAttributes();
		Set<String> names = new HashSet<String>();
		for (MBeanAttributeInfo attrInfo : attrInfos) {
			String name = attrInfo.getName();
			names.add(name);
			Object value = attrs.get(name);
			try {
				if (attrInfo.isWritable()) {
					// Only the type name "boolean" matches, not java.lang.Boolean: a missing
					// primitive boolean becomes false, while any other missing attribute is set to
					// null.
					if (value == null && attrInfo.getType().equalsIgnoreCase("boolean")) {
						value = false;
					}
					if (config != null) {
						String type = attrInfo.getType();
						Class clazz = null;
						// Primitive type names go through ConfigManager.primitives because names
						// such as int are not class names a loader resolves; other types are
						// loaded by name.
						if (ConfigManager.primitives.containsKey(type)) {
							clazz = (Class) ConfigManager.primitives.get(type);
							if (value == null && (type.equalsIgnoreCase("boolean"))) {
								value = false;

							}
						} else {
							clazz = configMgr.loadClass(type);
						}
						PropertyEditor editor = PropertyEditorManager.findEditor(clazz);
						if (editor != null) {
							editor.setValue(value);
							config.addAttribute(name, editor.getAsText());
						} else if (strict) {
							throw new IllegalArgumentException(
									"unable to convert to MQServiceConfig,PropertyEditor for Attribute[name=" + name
											+ ",type=" + type + ",value=" + value + "] not found");
						}
					}
					server.setAttribute(oname, new Attribute(attrInfo.getName(), value));
				}
			} catch (Exception e) {
				throw e;
			}
		}
		// Keys are checked only after every reported attribute has been set, so an unsupported key
		// fails the call with those settings already applied.
		for (String key : attrs.keySet()) {
			if (!names.contains(key)) {
				throw new RuntimeException("The attribute name'" + key + "' is not supported in " + oname
						+ ".Please check the config file.");
			}
		}
	}

	/**
	 * Applies string attributes from a parsed entry: each present value is converted to the
	 * attribute's declared type by constructParameter and set, and absent ones are left untouched,
	 * with no boolean default. A value for a read-only attribute, or a key the MBean does not
	 * report, throws a RuntimeException.
	 */
	public void setAttributes(ObjectName oname, Map<String, String> attrs) throws Exception {
		MBeanInfo info = server.getMBeanInfo(oname);
		MBeanAttributeInfo[] attrInfos = info.getAttributes();
		Set<String> names = new HashSet<String>();
		for (MBeanAttributeInfo attrInfo : attrInfos) {
			String name = attrInfo.getName();
			names.add(name);
			String value = attrs.get(name);
			if (value != null) {
				try {
					if (attrInfo.isWritable()) {
						Object o = configMgr.constructParameter(attrInfo.getType(), value);
						server.setAttribute(oname, new Attribute(attrInfo.getName(), o));
					} else {
						throw new RuntimeException(
								"unable to set Attribute to " + oname + ".Attribute " + name + " is not writable ");
					}
				} catch (Exception e) {
					throw e;
				}
			}
		}
		for (String key : attrs.keySet()) {
			if (!names.contains(key)) {
				throw new RuntimeException("The attribute name'" + key + "' is not supported in " + oname
						+ ".Please check the config file.");
			}
		}
	}

	/**
	 * Creates entries in list order and stops at the first failure, leaving objects already
	 * registered in place; the returned list follows the order of getConfigs.
	 */
	@Override
	public synchronized List<ObjectInstance> createAndRegister()
			throws Exception {
		List<ObjectInstance> instances = new LinkedList<ObjectInstance>();
		for (MQServiceConfig config : getConfigs()) {
			try {
				ObjectInstance instance = createAndRegister(config);
				instances.add(instance);
			} catch (Exception e) {
				throw e;
			}
		}
		return instances;
	}

	@Override
	public synchronized List<MQServiceConfig> getConfigs() {
		return parser.getConfigList();
	}

	/**
	 * The list is copied to an array so the loop walks a fixed snapshot; with reverse, entries A,
	 * B, C are unregistered as C, B, A. The first failing unregister stops the loop.
	 */
	@Override
	public synchronized void unregister(boolean reverse) throws Exception {
		List<MQServiceConfig> configList = parser.getConfigList();
		MQServiceConfig[] configs = new MQServiceConfig[configList.size()];
		configList.toArray(configs);
		int size = configs.length;
		if (reverse) {
			for (int i = size - 1; i >= 0; i--) {
				server.unregisterMBean(configs[i].getObjectName());
			}
		} else {
			for (int i = 0; i < size; i++) {
				server.unregisterMBean(configs[i].getObjectName());
			}
		}
	}

	/**
	 * The entry is recorded and the listener notified before the optional creation, so a failure
	 * in createAndRegister still leaves the entry in the list.
	 */
	@Override
	public synchronized ObjectInstance addConfig(MQServiceConfig config, boolean create)
			throws Exception {
		parser.addConfig(config);
		listener.triggerChanged(false);
		if (create) {
			return createAndRegister(config);
		} else {
			return null;
		}
	}

	/**
	 * Invokes each object's stop operation over a snapshot of the list; with reverse, A, B, C stop
	 * as C, B, A, and the first failure ends the loop.
	 */
	@Override
	public synchronized void stop(boolean reverse) throws Exception {
		List<MQServiceConfig> configList = parser.getConfigList();
		MQServiceConfig[] configs = new MQServiceConfig[configList.size()];
		configList.toArray(configs);
		int size = configs.length;
		if (reverse) {
			for (int i = size - 1; i >= 0; i--) {
				server.invoke(configs[i].getObjectName(), "stop", new Object[] {}, new String[] {});
			}
		} else {
			for (int i = 0; i < size; i++) {
				server.invoke(configs[i].getObjectName(), "stop", new Object[] {}, new String[] {});
			}
		}
	}

	/**
	 * Starts in list order only, with no reverse option, and stops at the first failing start.
	 */
	@Override
	public synchronized void start() throws Exception {
		List<MQServiceConfig> configList = parser.getConfigList();
		for (MQServiceConfig config : configList) {
			try {
				server.invoke(config.getObjectName(), "start", new Object[] {}, new String[] {});
			} catch (Exception e) {
				throw e;
			}
		}
	}

	@Override
	public synchronized boolean isConfigChanged() {
		return listener.isChanged();
	}

	/**
	 * Picks the first entry whose name equals the given one; an entry with a null name makes
	 * equals throw a NullPointerException. Returns false when no entry matches.
	 */
	@Override
	public synchronized boolean removeConfig(String name, boolean invokeRemove, boolean unregister)
			throws Exception {
		MQServiceConfig config = null;
		List<MQServiceConfig> configList = parser.getConfigList();
		MQServiceConfig[] configs = new MQServiceConfig[configList.size()];
		configList.toArray(configs);
		for (MQServiceConfig c : configs) {
			if (c.getName().equals(name)) {
				config = c;
				break;
			}
		}
		if (config != null) {
			return removeConfig(config, invokeRemove, unregister);
		}
		return false;
	}

	/**
	 * Not synchronized itself, but the four-argument removeConfig it delegates to is, and that
	 * call always both invokes remove and unregisters.
	 */
	@Override
	public boolean removeConfig(String name, boolean unregisterFirst) throws Exception {
		MQServiceConfig config = null;
		List<MQServiceConfig> configList = parser.getConfigList();
		MQServiceConfig[] configs = new MQServiceConfig[configList.size()];
		configList.toArray(configs);
		for (MQServiceConfig c : configs) {
			if (c.getName().equals(name)) {
				config = c;
				break;
			}
		}
		if (config != null) {
			return removeConfig(config, true, true, unregisterFirst);
		}
		return false;
	}

}
