/*
 * Tracks listeners that want to hear about changes to writable MBean attributes, and runs their
 * callbacks on a timer. A registration subscribes to attribute-change notifications on chosen
 * MBeans through the container and sets a changed flag when one arrives. The Trigger task,
 * scheduled in startService every saveConfigPeriod seconds, calls onChanged for each flagged
 * registration; that clears the flag and calls the listener. DefaultConfigCallback reads live
 * attribute values as text through PropertyEditors. constructParameter turns text back into typed
 * values, and both use the primitives map and loadClass to resolve type names.
 */
package com.fensalor.mq.config.base;

import com.fensalor.mq.config.service.AttributeCallback;
import com.fensalor.mq.config.service.MQServiceConfig;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.mq.server.DefaultMQConfigLifecycle;
import com.fensalor.mq.server.MQConfigItem;
import com.fensalor.mq.server.MQConfigLifecycle;
import com.fensalor.server.Config;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;

/**
 * 配置注册和修改管理
 */
public class ConfigManager extends MQManager implements ConfigManagerMBean {

	
	private ScheduledFuture<Trigger> trigger = null;
	/**
	 * Seconds between Trigger runs. It is read only when startService schedules the task, so a new
	 * value takes effect on the next start.
	 */
	private int saveConfigPeriod = SAVE_CONFIG_PERIOD; //保存配置周期
	private static final long serialVersionUID = -5300161019888251251L;
	
	public MQConfigLifecycle registerMQConfigItem(MQConfigItem configItem) {
		return new DefaultMQConfigLifecycle(configItem, this, 
				new DefaultConfigCallback(this.getMQMicroContainer()));
	}

	@Override
	public int getSaveConfigPeriod() {
		return this.saveConfigPeriod;
	}

	@Override
	public void setSaveConfigPeriod(int saveConfigPeriod) {
		// A zero or negative value falls back to the default; for example, 0 or -3 becomes
		// SAVE_CONFIG_PERIOD, which is 5.
		this.saveConfigPeriod =  saveConfigPeriod>0? saveConfigPeriod:SAVE_CONFIG_PERIOD;
	}

	public ConfigManager(String deploymentName) {
		super(deploymentName);
	}

	//配置监听器注册
	private List<DefaultConfigChangedListenerRegistration> listeners = new LinkedList<DefaultConfigChangedListenerRegistration>();
	/**
	 * When null, loadClass uses the calling thread's context class loader instead.
	 */
	private ClassLoader classLoader;

	/**
	 * Adding the registration to the list only makes Trigger poll it. The caller must still call
	 * addConfigChangedListener for each MBean it wants to watch. The registration stays in the
	 * list until cancel or cancelAll.
	 */
	public ConfigChangedListenerRegistration registerConfigChangedListener(ConfigChangedListener listener) {
		DefaultConfigChangedListenerRegistration reg =  new DefaultConfigChangedListenerRegistration(listener);
		synchronized (listeners) {
			listeners.add(reg);
		}
		return reg;
	}
	
	/**
	 * One shared filter instance is used for both add and remove. JMX removes a listener with a
	 * filter only when the listener, filter and handback all match what was added.
	 */
	private NotificationFilter attributeChangeFilter = new NotificationFilter() {
		// 只关注属性（config）值修改通知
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
	 * Holds a per-listener dirty flag. Notifications and triggerChanged set it, and onChanged
	 * clears it before calling the wrapped listener.
	 */
	class DefaultConfigChangedListenerRegistration implements ConfigChangedListenerRegistration, NotificationListener {

		private ConfigChangedListener listener;
		private boolean configChanged = false;
		public DefaultConfigChangedListenerRegistration(ConfigChangedListener listener) {
			super();
			this.listener = listener;
		}

		@Override
		public void addConfigChangedListener(ObjectName source) throws InstanceNotFoundException {
			try {
				// Subscribes with the shared filter and a null handback. An unknown source MBean
				// surfaces to the caller as InstanceNotFoundException.
				getMQMicroContainer().addNotificationListener(source, this, attributeChangeFilter, null);
			} catch (RuntimeOperationsException e) {
			} catch (InstanceNotFoundException e) {
				throw e;
			}
		}
		@Override
		public synchronized boolean isChanged() {
			return configChanged;
		}

		/**
		 * Looks up the source MBean's attribute metadata and ignores the change only if the named
		 * attribute is read-only. If no attribute matches the name, the loop ends and the flag is
		 * still set. Any failure, such as a source that is not an ObjectName or an MBean that is
		 * gone, drops the notification without marking.
		 */
		@Override
		public void handleNotification(Notification notification, Object handback) {
			// 属性变更通知
			try {
				ObjectName source = (ObjectName) notification.getSource();
				String atrtibuteName = ((AttributeChangeNotification) notification).getAttributeName();
				MBeanAttributeInfo[] attrs = getMQMicroContainer().getMBeanInfo(source).getAttributes();
				for (MBeanAttributeInfo attr : attrs) {
					if (atrtibuteName.equals(attr.getName())) {
						if (!attr.isWritable()) {
							return;
						} else {
							break;
						}
					}
				}
			} catch (Exception e) {
				return;
			}
			configChanged = true;
		}

		@Override
		public synchronized void onChanged() {
			configChanged = false;
			listener.onChanged();
		}
		/**
		 * With force=true this only marks the registration, and the listener runs on the next
		 * timer pass. With false the listener is called right away.
		 */
		public synchronized void triggerChanged(boolean force){
			configChanged = true;
			if(!force) onChanged();
		}

		@Override
		public void removeConfigChangedListener(ObjectName source) throws InstanceNotFoundException {
			try {
				getMQMicroContainer().removeNotificationListener(source, this, ConfigManager.this.attributeChangeFilter, null);
			} catch (ListenerNotFoundException e) {
			} catch (InstanceNotFoundException e) {
			}
		}
	}

	
	@Override
	protected ObjectName getObjectName(MBeanServer mbeanServer, ObjectName name) throws Exception {
		// Ignores the proposed name and always registers under the fixed OBJECT_NAME.
		return OBJECT_NAME;
	}
	
	
	/**
	 * The listeners lock is held for the whole pass. Registering, cancelling and counting
	 * therefore wait until every callback ends. A failing listener is logged and the rest still
	 * run.
	 */
	class Trigger implements Runnable{

		@Override
		public void run() {
			synchronized (listeners) {
				for (DefaultConfigChangedListenerRegistration reg : listeners) {
					try {
						if (reg.isChanged()) {
							reg.onChanged();
						}
					} catch (Exception e) {
						log.error("error on config changed listener " +reg, e);
					}
				}
			}
		}
	}
	
	@Override
	protected void startService() throws Exception {
		// Cancels without interrupting a running pass, so a restart does not leave two schedules
		// running.
		if(trigger != null){
			trigger.cancel(false);
		}
		// The first run comes after one period, and each later run starts one period after the
		// previous one ends.
		trigger = (ScheduledFuture<Trigger>) Config.getTimer().scheduleWithFixedDelay(new Trigger(), saveConfigPeriod, saveConfigPeriod, TimeUnit.SECONDS);
	}

	@Override
	protected void stopService() throws Exception {
		if(trigger != null){
			trigger.cancel(false);
		}
		
	}

	/**
	 * If the removed registration had a pending change, its listener runs once more outside the
	 * lock so that change is not lost. A registration not in the list causes nothing.
	 */
	public void cancel(ConfigChangedListenerRegistration registration){
		boolean changed = false;
		synchronized (listeners) {
			if(listeners.remove(registration)){
				changed = registration.isChanged();
			}
		}
		if(changed){
			registration.onChanged();
		}
	}
	/**
	 * Unlike cancel, pending changes of the dropped registrations are not delivered.
	 */
	public void cancelAll(){
		synchronized (listeners) {
			listeners.clear();
		}
	}

	@Override
	public int getConfigChangedListenerCount() {
		synchronized (listeners) {
			return listeners.size();
		}
	}
	
	/**
	 * 保存配置提供帮助类
	 */
	class DefaultConfigCallback implements AttributeCallback {

		/**
		 * The container whose MBeans are queried for live attribute values.
		 */
		private MBeanServer server;

		public DefaultConfigCallback(MBeanServer server) {
			super();
			this.server = server;
		}

		/**
		 * The result holds only the attributes named in serviceConfig that exist on the MBean,
		 * have a non-null current value and have a PropertyEditor for their type. Entries follow
		 * serviceConfig's key order, and each value is the editor's text. An empty map is returned
		 * when no attributes are listed or the MBean info cannot be read. As a side effect, a
		 * "Name" attribute on the MBean overwrites the config's name.
		 */
		@Override
		public Map<String, String> getAttributes(MQServiceConfig serviceConfig) {
			Map<String, String> attributes = new LinkedHashMap<String, String>();
			if (serviceConfig.getAttributes() == null || serviceConfig.getAttributes().size() == 0) {
				return attributes;
			}
			ObjectName objectName = serviceConfig.getObjectName();
			MBeanAttributeInfo[] attrinfos = null;
			try {
				attrinfos = server.getMBeanInfo(objectName).getAttributes();
			} catch (Exception e) {
			}
			if (attrinfos != null) {
				Map<String, MBeanAttributeInfo> attrinfoMap = new HashMap<String, MBeanAttributeInfo>();
				for (MBeanAttributeInfo info : attrinfos) {
					attrinfoMap.put(info.getName(), info);
					if ("Name".equals(info.getName())) {
						try {
							Object name = this.server.getAttribute(objectName, info.getName());
							if (name != null) {
								serviceConfig.setName(name.toString());
							}
						} catch (Exception e) {
						}
					}
				}
				for (String attr : serviceConfig.getAttributes().keySet()) {
					try {
						MBeanAttributeInfo attrinfo = attrinfoMap.get(attr);
						if (attrinfo == null) {
							continue;
						}
						Object value = server.getAttribute(objectName, attrinfo.getName());
						if (value == null) {
							continue;
						}
						String typename = attrinfo.getType();
						Class typeclazz = null;
						// Wrapper names resolve to the primitive class; for example,
						// "java.lang.Integer" becomes int.class before the editor lookup.
						if (primitives.containsKey(typename)) {
							typeclazz = primitives.get(typename);
						} else {
							typeclazz = loadClass(typename);
						}
						PropertyEditor editor=PropertyEditorManager.findEditor(typeclazz);
						if (editor != null) {
							editor.setValue(value);
							attributes.put(attrinfo.getName(), editor.getAsText());
						}
					} catch (Exception e) {
					}
				}
			}
			return attributes;
		}
	}
	
	/**
	 * Inverse of the callback: text becomes a typed value through the type's PropertyEditor. For
	 * example, ("int", "42") yields 42 boxed as an Integer. A type with no editor throws
	 * IllegalArgumentException whose message is the type name followed directly by the value. A
	 * name that cannot be loaded throws ClassNotFoundException.
	 */
	public Object constructParameter(String typename,String value) throws ClassNotFoundException, IllegalArgumentException{
		Class typeclazz = null;
		if (primitives.containsKey(typename)) {
			typeclazz = primitives.get(typename);
		} else {
			typeclazz = loadClass(typename);
		}
		PropertyEditor editor=PropertyEditorManager.findEditor(typeclazz);
		if (editor != null) {
			editor.setAsText(value);
		}else{
			throw new IllegalArgumentException(typename + value);
		}
		return editor.getValue();
	}
	
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		ClassLoader loader = classLoader;
		if (loader == null) {
			loader = Thread.currentThread().getContextClassLoader();
		}
		return loader.loadClass(className);
	}

	/**
	 * Keys are both primitive names such as "int" and wrapper names such as "java.lang.Integer".
	 * All 14 keys map to the primitive class.
	 */
	public static Map<String, Class<?>> primitives = new HashMap<String, Class<?>>();

	static {
		primitives.put(Boolean.TYPE.getName(), Boolean.TYPE);
		primitives.put(Byte.TYPE.getName(), Byte.TYPE);
		primitives.put(Short.TYPE.getName(), Short.TYPE);
		primitives.put(Long.TYPE.getName(), Long.TYPE);
		primitives.put(Integer.TYPE.getName(), Integer.TYPE);
		primitives.put(Float.TYPE.getName(), Float.TYPE);
		primitives.put(Double.TYPE.getName(), Double.TYPE);

		primitives.put(java.lang.Boolean.class.getName(), Boolean.TYPE);
		primitives.put(java.lang.Byte.class.getName(), Byte.TYPE);
		primitives.put(java.lang.Short.class.getName(), Short.TYPE);
		primitives.put(java.lang.Long.class.getName(), Long.TYPE);
		primitives.put(java.lang.Integer.class.getName(), Integer.TYPE);
		primitives.put(java.lang.Float.class.getName(), Float.TYPE);
		primitives.put(java.lang.Double.class.getName(), Double.TYPE);

	}

}
