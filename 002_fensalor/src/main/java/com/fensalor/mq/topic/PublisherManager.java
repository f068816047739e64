package com.fensalor.mq.topic;

import com.fensalor.mq.config.resource.PublisherConfig;
import com.fensalor.mq.config.resource.TopicType;
import com.fensalor.mq.routing.TopicRegistry;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The implementation for publisher manager. The publisher manager is used to
 * manage publisher in platform.
 * 
 */
public class PublisherManager extends
		TopicManagerAdaptor<PublisherConfig> implements
		PublisherManagerMBean, TopicRegistry {
	/**
	 * Create a PublisherManager
	 * 
	 * @param topicMgr
	 *            Global topic manager
	 */
	public PublisherManager(TopicManager topicMgr) {
		super("PublisherManager", topicMgr);
	}

	// ----------------------------------------------------------------------
	// Protected methods
	// ----------------------------------------------------------------------

	/**
	 * @see TopicManagerAdaptor#getObjectName(
	 *      MBeanServer, ObjectName)
	 */
	protected ObjectName getObjectName(MBeanServer server, ObjectName name)
			throws Exception {
		// The name arguments are ignored; this manager always registers under the fixed publisher
		// name.
		return PublisherManagerMBean.OBJECT_NAME;
	}

	// ----------------------------------------------------------------------
	// Implements TopicRegistry interface
	// ----------------------------------------------------------------------

	/**
	 * @see TopicRegistry#getTopicType()
	 */
	public TopicType getTopicType() {
		// Identifies this registry as handling publisher topics.
		return TopicType.Publisher;
	}
}
