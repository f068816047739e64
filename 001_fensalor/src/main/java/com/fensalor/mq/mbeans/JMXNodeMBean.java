package com.fensalor.mq.mbeans;

import com.fensalor.mq.container.MQContainerException;
import com.fensalor.mq.container.MQStateManageable;

import java.util.List;

import javax.management.ObjectName;

/**
 * 抽象的Folder,用于mount或umount相关microConainter.<br>
 */
public interface JMXNodeMBean extends MQStateManageable {

	public List<ObjectName> getChildrenNames();

	public List<JMXNodeMBean> getChildrenNodes();

	/**
	 * 
	 * @return names of the mounted mbeans
	 */
	public List<ObjectName> getMountedMBeans();

	/**
	 * Object name of the node this one is mounted under; null for a node built with a null parent.
	 */
	public ObjectName getParent();

	/**
	 * 
	 * @param moveToTrash
	 *            present to tell jmxNode to destroy mounted Object and also to
	 *            destroy children <b>recursively</b>
	 * @throws MQContainerException
	 */
	public void unmount(boolean moveToTrash) throws MQContainerException;

	@Override
	public ObjectName getObjectName();

	/**
	 * 创建子JMXNode,register之并mount到该节点
	 * 
	 * @throws MQContainerException
	 */
	public JMXNodeMBean mount(String key, String val)
			throws MQContainerException;

	/**
	 * 将pojo注册为MBean并mount到该节点
	 * 
	 * @throws MQContainerException
	 */
	public ObjectName mount(Object pojo, String key, String val)
			throws MQContainerException;

	public String getNodeKey();

	public String getNodeValue();
}
