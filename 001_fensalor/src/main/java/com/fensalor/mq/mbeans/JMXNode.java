/*
 * Keeps one folder in a tree of JMX registrations. Each node registers child nodes or arbitrary
 * beans with the container under an ObjectName built from its own name plus a key/value pair, then
 * records them in two lazily created lists. unmount walks the child nodes depth-first. A forced
 * unmount also unregisters every recorded bean and child, and an atomic flag limits this to the
 * first forced call. The inner listener lets unregister events from the container remove names
 * from those lists, and it matches child nodes through equals on ObjectName.
 */
package com.fensalor.mq.mbeans;

import com.fensalor.mq.container.MQContainerException;
import com.fensalor.mq.container.RegistrationListener;
import com.fensalor.mq.manager.MQManagedObject;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.ObjectName;

public class JMXNode extends MQManagedObject implements JMXNodeMBean, Serializable {

	private static final long serialVersionUID = -8759442822295586064L;
	/**
	 * children and mbeans stay null until their getters first run, so code reads them through
	 * getChildrenNodes and getMountedMBeans.
	 */
	protected String nodeKey, nodeValue;
	protected List<JMXNodeMBean> children;
	protected List<ObjectName> mbeans;
	public static String MQ_TYPE = "JMXNode";

	public JMXNode(ObjectName parent) {
		super(MQ_TYPE);
		this.parent = parent;
	}

	public JMXNode(ObjectName parent, String key, String val) {
		super(MQ_TYPE, val);
		this.parent = parent;
		this.nodeKey = key;
		this.nodeValue = val;
	}

	public String getNodeKey() {
		return nodeKey;
	}

	public String getNodeValue() {
		return nodeValue;
	}

	public void setNodeKey(String key) {
		this.nodeKey = key;
	}

	public void setNodeValue(String val) {
		this.nodeValue = val;
	}

	/**
	 * 
	 * @return true if the node was added to the children, otherwise false.
	 * @throws MQContainerException
	 */
	private boolean mountNode(JMXNode node) throws MQContainerException {

		// Only identity is checked here; a different instance with an equal ObjectName is still
		// added.
		if (this == node) {
			throw new MQContainerException("can not mount JMXNode to itself:" + node);
		}

		List<JMXNodeMBean> children = getChildrenNodes();
		// Locks on the list object itself, the same monitor the forced branch of unmount holds
		// while clearing children.
		synchronized (children) {
			return children.add(node);
		}
	}

	/**
	 * 
	 * @param objectName
	 * @return true if success,otherwise false
	 * @throws MQContainerException
	 */
	private boolean mountObject(ObjectName objectName) throws MQContainerException {
		List<ObjectName> names = getMountedMBeans();
		synchronized (names) {
			// Each bean name is recorded at most once; mount(Object,...) has already registered
			// the bean when this check runs.
			if (names.contains(objectName)) {
				throw new MQContainerException("MBean " + objectName + " has already mounted to JMXNode " + this);
			}
			return names.add(objectName);
		}
	}

	/**
	 * 
	 * @param objectName
	 * @return true if success,otherwise false
	 */
	private boolean unmountObject(ObjectName objectName) {
		List<ObjectName> names = getMountedMBeans();
		synchronized (names) {
			// remove returns false when the name is absent, and onUnRegisterMBean relies on that
			// to fall back to child removal.
			return names.remove(objectName);
		}
	}

	/**
	 * 
	 * @return true if success,otherwise false
	 */
	private boolean unmountNode(JMXNode child) {
		List<JMXNodeMBean> children = getChildrenNodes();
		synchronized (children) {
			return children.remove(child);
		}
	}

	class JMXNodeRegistrationListener implements RegistrationListener {
		@Override
		public boolean accept(ObjectName objectName) {
			// Reads the same flag that the first forced unmount switches from true to false.
			return accept.get();
		}

		@Override
		public void onRegisterMBean(ObjectName objectName) {

		}

		@Override
		public void onUnRegisterMBean(ObjectName objectName) {
			// A name not found among the mounted beans is treated as a child node's name.
			if (unmountObject(objectName) == false) {
				// equals compares by objectName, so a placeholder node removes the matching child
				JMXNode node = new JMXNode(null);
				node.objectName = objectName;
				unmountNode(node);
			}
		}
	}

	@Override
	public ObjectName mount(Object bean, String key, String val) throws MQContainerException {

		// Whitespace-only input is rejected too, because "  " trims to "".
		if (key == null || "".equals(key.trim())) {
			throw new MQContainerException(new IllegalArgumentException("Invalid key '" + key + "'"));
		}
		if (val == null || "".equals(val.trim())) {
			throw new MQContainerException(new IllegalArgumentException("Invalid value '" + val + "'"));
		}

		if (bean == null) {
			throw new MQContainerException(new IllegalArgumentException("Invalid object '" + bean + "'"));
		}

		ObjectName objName = MBeanUtils.buildObjectName(getObjectName(), key, val);
		try {
			// The name recorded is the one the container returns, not necessarily the one built
			// above.
			objName = getMQMicroContainer().registerMBean(bean, objName).getObjectName();
			mountObject(objName);
			return objName;
		} catch (Exception e) {
			throw new MQContainerException(e);
		}
	}

	@Override
	public List<ObjectName> getMountedMBeans() {
		if (mbeans == null) {
			mbeans = new LinkedList<ObjectName>();
		}
		return mbeans;
	}

	/**
	 * default implementation do nothing
	 */
	public void registerMBean() {

	}

	@Override
	public JMXNode mount(String key, String val) throws MQContainerException {

		if (key == null || "".equals(key.trim())) {
			throw new MQContainerException(new IllegalArgumentException("Invalid key '" + key + "'"));
		}
		if (val == null || "".equals(val.trim())) {
			throw new MQContainerException(new IllegalArgumentException("Invalid value '" + val + "'"));
		}

		ObjectName objName = MBeanUtils.buildObjectName(getObjectName(), key, val);
		JMXNode node = new JMXNode(this.objectName, key, val);
		// Overwrites the parent set by the constructor from the raw field, so the getter's value
		// is kept.
		node.parent = getObjectName();
		try {
			// The returned name is dropped; children are recorded by node reference, unlike beans,
			// which are recorded by name.
			getMQMicroContainer().registerMBean(node, objName).getObjectName();
			mountNode(node);
			return node;
		} catch (Exception e) {
			throw new MQContainerException(e);
		}
	}

	public JMXNode getChildByKeyValue(String key, String val) {
		// Rebuilds the name that mount(key, val) would use and asks the container, instead of
		// scanning the children list.
		ObjectName objName = MBeanUtils.buildObjectName(getObjectName(), key, val);
		JMXNode node = getMQMicroContainer().getMBeanInterface(objName,
				JMXNode.class);
		return node;
	}

	private AtomicBoolean accept = new AtomicBoolean(true);

	private Lock acceptLock = new ReentrantLock();

	@Override
	public synchronized void unmount(boolean force) throws MQContainerException {

		// Recursion comes first, so descendants are handled before this node unregisters them;
		// without force, only this recursion happens.
		for (JMXNodeMBean child : getChildrenNodes()) {
			child.unmount(force);
		}

		if (force) {
			// compareAndSet lets only one forced call do the teardown; later calls only recurse.
			if (accept.compareAndSet(true, false)) {

				List<ObjectName> mounted = this.getMountedMBeans();
				for (ObjectName objName : mounted) {
					try {
						getMQMicroContainer().unregisterMBean(objName);
					} catch (MQContainerException e) {
						// A failure stops the loop before mounted.clear(), so the list keeps every
						// name.
						throw e;
					}
				}
				mounted.clear();

				List<JMXNodeMBean> nodes = getChildrenNodes();
				synchronized (nodes) {
					for (JMXNodeMBean child : nodes) {
						getMQMicroContainer().unregisterMBean(child.getObjectName());
					}
					nodes.clear();
				}
			}
		}
	}

	@Override
	public List<ObjectName> getChildrenNames() {
		// Builds a new list on each call, so callers get a snapshot rather than a live view.
		List<ObjectName> children = new LinkedList<ObjectName>();
		for (JMXNodeMBean child : getChildrenNodes()) {
			children.add(child.getObjectName());
		}
		return children;
	}

	@Override
	public List<JMXNodeMBean> getChildrenNodes() {
		if (children == null) {
			children = new LinkedList<JMXNodeMBean>();
		}
		return children;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof JMXNode) {
			// A node without an ObjectName equals only itself, which is why the listener's
			// placeholder sets one before removal.
			if (this.objectName == null) {
				return false;
			} else {
				return this.objectName.equals(((JMXNode) obj).objectName);
			}
		} else {
			return false;
		}
	}
	
	@Override
	public String toString(){
		return this.objectName!=null?this.objectName.toString():"unknown JMXNode";
	}
	
}
