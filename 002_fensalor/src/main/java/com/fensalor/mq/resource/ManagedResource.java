/*
 * Base of managed resources backed by an AbstractResourceConfig. It holds the config, the resource
 * manager and the isModified flag, which setters raise and subclasses check when they decide to
 * save the config. Its parent object name is always the resource manager's. The description and
 * JNDI name setters notify on every call, while setDurable notifies only on a real change.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.AbstractResourceConfig;
import com.fensalor.mq.manager.MQRemovableObject;
import com.fensalor.mq.util.StringUtils;

import javax.management.ObjectName;

/**
 * 代表一个监控的资源，此资源必须继承配置信息{@link AbstractResourceConfig}。
 * 它实现了{@link ManagedResourceMBean}所要求的方法。
 *
 * @see com.fensalor.mq.config.resource.AbstractResourceConfig
 *
 */
public abstract class ManagedResource<T extends AbstractResourceConfig> extends
		MQRemovableObject implements ManagedResourceMBean<T> {

	/**
	 * The single-argument constructor passes this to the superclass as the type, with the argument
	 * as the instance name.
	 */
	public static String MQ_TYPE = "Resource";

	/**
	 * 资源的配置信息，在构建时以构传的为准。
	 */
	protected T config;

	/**
	 * 标识本资源的配置信息是否修改过
	 */
	protected boolean isModified;

	/**
	 * Set only by the config-taking constructor; the other constructors leave both it and config
	 * null.
	 */
	protected ResourceManager resourceMgr;

	private static final long serialVersionUID = 2861917575744815704L;

	public ManagedResource(String type, String instanceName,
			ObjectName objectName) {
		super(type, instanceName, objectName);
	}

	public ManagedResource(String type, String instanceName) {
		super(type, instanceName);

	}

	@Override
	public ObjectName getParent() {
		return ResourceManagerMBean.OBJECT_NAME;
	}

	/**
	 * 构造函数
	 */
	public ManagedResource(String type, String nodeName, String resourceName,
			ObjectName objectName) {
		super(type, nodeName, resourceName, objectName);
	}

	/**
	 * 构造函数
	 */
	public ManagedResource(String type, String nodeName, String resourceName) {
		super(type, nodeName, resourceName);
		// Only this constructor checks the resource name; the one taking an ObjectName does not.
		if (!StringUtils.isManagedObjectCompatibleName(resourceName)) {
			throw new IllegalArgumentException(
					"Invalid destination name: " + resourceName);
		}
	}

	public ManagedResource(String type) {
		super(MQ_TYPE, type);
	}

	/**
	 * 构造函数
	 */
	public ManagedResource(String mqType, String type,
			ResourceManager resourceMgr, T config) {
		// The instance name comes from config, so config must not be null.
		super(mqType, type, config.getName());
		this.resourceMgr = resourceMgr;
		this.config = config;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T getConfig() {
		return config;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		return config.getDescription();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDescription(String description) {
		String oldDescription = config.getDescription();
		config.setDescription(description);
		isModified = true;
		sendAttributeChangeNotification("Description", "java.lang.String",
				oldDescription, description);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getJndiName() {
		String jndiName = config.getJndiName();
		// A JNDI name that StringUtils.isEmpty treats as empty falls back to the resource name.
		if (StringUtils.isEmpty(jndiName))
			jndiName = getName();
		return jndiName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setJndiName(String value) {
		String oldVal = config.getJndiName();
		config.setJndiName(value);
		isModified = true;
		sendAttributeChangeNotification("JndiName", "java.lang.String", oldVal,
				value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDurable() {
		return config.isDurable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDurable(boolean value) {
		boolean oldVal = config.isDurable();
		// Only a real change marks the config modified and notifies listeners.
		if (oldVal != value) {
			config.setDurable(value);
			isModified = true;
			sendAttributeChangeNotification("Durable", Boolean.valueOf(oldVal),
					Boolean.valueOf(value));
		}
	}
}
