/*
 * Builds and holds the tree of JMX nodes that groups the broker's managed beans: a root registered
 * under the MQ root name, one child per MQType, resource-type children under Resource and
 * SystemResource, queue and topic subtypes below those, and store provider subtypes. build runs
 * the construction once, after setMQMicroContainer has supplied the container; the getters for
 * queue, topic and the resource node require a finished build, while the lookup methods walk the
 * tree by key and value.
 */
package com.fensalor.mq.manager;

import com.fensalor.mq.EnumType;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.config.resource.TopicType;
import com.fensalor.mq.container.MQContainerException;
import com.fensalor.mq.container.MQMicroContainer;
import com.fensalor.mq.container.MXArchitecture;
import com.fensalor.mq.mbeans.JMXNode;
import com.fensalor.mq.mbeans.JMXNodeMBean;
import com.fensalor.mq.mbeans.MBeanConstants;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.store.StoreProviderType;

import javax.management.ObjectName;

public class DefaultMXArchitecture implements MXArchitecture, MBeanConstants{

	/**
	 * Static and filled lazily by getMQRoot, so every instance shares the name once any of them
	 * computes it.
	 */
	private static ObjectName mqRoot;
	private MQMicroContainer container;
	private boolean builded = false;

	private JMXNode root;
	
	private JMXNode resource;
	private JMXNode queue;
	private JMXNode topic;

	private JMXNode systemResource;
	private JMXNode systemQueue;
	private JMXNode systemTopic;
	
	/**
	 * Points at the most recently constructed instance; null until a constructor runs.
	 */
	private static DefaultMXArchitecture instance;
	public static DefaultMXArchitecture getInstance() {
		return instance;
	}
	public DefaultMXArchitecture() {
		instance = this;
	}

	public synchronized void build() throws MQContainerException {
		if (builded)
			return;
		// Set before doBuild so a repeated call returns at once; reset when the build fails with
		// MQContainerException so build can be tried again.
		builded = true;
		try {
			doBuild();
		} catch (MQContainerException e) {
			builded = false;
			throw e;
		}
	}

	public void setMQMicroContainer(MQMicroContainer container) {
		this.container = container;
	}

	public ObjectName getMQRoot() {
		if (mqRoot == null)
			try {
				mqRoot = MBeanUtils.getMQRoot();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		return mqRoot;
	}
	
	public JMXNode getJMSConnectionFactory() {
		checkBuild();
		return resource;
	}
	
	public JMXNode getQueue() {
		checkBuild();
		return queue;
	}
	
	public JMXNode getTopic() {
		checkBuild();
		return topic;
	}
	
	private void checkBuild() {
		if (!builded)
			throw new IllegalStateException("MXArchitecture not builded");
	}

	public JMXNode getMQTypeNode(String type) {
		if (MQType.valueOf(type) == null) {
			throw new IllegalArgumentException(type + " is not in enum type "
					+ MQType.class);
		}
		return root.getChildByKeyValue("type", type.toString());
	}

	public JMXNode getResourceTypeNode(String resourceType) {
		JMXNode p = getMQTypeNode(MQType.Resource.toString());
		return p != null ? p.getChildByKeyValue("resourceType", resourceType
				.toString()) : null;
	}

	/**
	 * Lookups go one level per key, e.g. getQueueTypeNode(s) goes from root by type=Resource, then
	 * resourceType=Queue, then subType=s; null is returned if the parent step finds nothing.
	 */
	public JMXNode getQueueTypeNode(String subType) {
		JMXNode p = getResourceTypeNode(ResourceType.Queue.toString());
		return p != null ? p.getChildByKeyValue("subType", subType.toString()) : null;
	}

	public JMXNode getTopicTypeNode(String subType) {
		JMXNode p = getResourceTypeNode(ResourceType.Topic.toString());
		return p != null ? p.getChildByKeyValue("subType", subType.toString()) : null;
	}

	private void doBuild() throws MQContainerException {
		try {
			root = new JMXNode(null);
			container.registerMBean(root, getMQRoot());

			// Each later step fetches children by the same key and value passed to mount, so the
			// order matters: resource and systemResource are mounted before their queue and topic
			// nodes.
			for (EnumType type : MQType.values()) {
				root.mount("type", type.toString());
			}

			
			resource = root.getChildByKeyValue("type", MQType.Resource.toString());
			for (EnumType type : ResourceType.values()) {
				resource.mount("resourceType", type.toString());
			}

			// SystemResource gets the same resourceType and subtype branches as Resource, but only
			// the Resource side is exposed by getters.
			systemResource = root.getChildByKeyValue("type", MQType.SystemResource.toString());
			for (EnumType type : ResourceType.values()) {
				systemResource.mount("resourceType", type.toString());
			}
			
			
			queue = resource.getChildByKeyValue("resourceType",
					ResourceType.Queue.toString());
			for (EnumType type : QueueType.values()) {
				queue.mount("subType", type.toString());
			}

			topic = resource.getChildByKeyValue("resourceType",
					ResourceType.Topic.toString());
			for (EnumType type : TopicType.values()) {
				topic.mount("subType", type.toString());
			}
			
			systemQueue = systemResource.getChildByKeyValue("resourceType",
					ResourceType.Queue.toString());
			for (EnumType type : QueueType.values()) {
				systemQueue.mount("subType", type.toString());
			}

			systemTopic = systemResource.getChildByKeyValue("resourceType",
					ResourceType.Topic.toString());
			for (EnumType type : TopicType.values()) {
				systemTopic.mount("subType", type.toString());
			}

			JMXNode storeProviderType = root.getChildByKeyValue("type",
					MQType.StoreProvider.toString());

			// Store provider subtypes sit directly under the StoreProvider type node, with no
			// resourceType level.
			for (StoreProviderType type : StoreProviderType.values())
				storeProviderType.mount("subType", type.toString());
		} catch (MQContainerException e) {
			// Wrapped so callers see a single build failure; build then clears its flag.
			throw new MQContainerException("build fail", e);
		}
	}

	public boolean builded() {
		return builded;
	}

	public JMXNodeMBean getRoot() {
		return root;
	}

}
