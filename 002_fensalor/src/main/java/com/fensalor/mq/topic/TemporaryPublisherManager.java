package com.fensalor.mq.topic;

import com.fensalor.mq.config.resource.TemporaryPublisherConfig;
import com.fensalor.mq.config.resource.TopicType;
import com.fensalor.mq.routing.TopicRegistry;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The implementation for temporary publisher manager. The temporary publisher
 * manager is used to manage temporary publisher in platform.
 * 
 */
public class TemporaryPublisherManager extends
		TopicManagerAdaptor<TemporaryPublisherConfig> implements
		TemporaryPublisherManagerMBean, TopicRegistry {
	/**
	 * Create TemporaryPublisherManager
	 * 
	 * @param topicManager
	 *            Global topic manager
	 */
	public TemporaryPublisherManager(TopicManager topicManager) {
		super("TemporaryPublisherManager", topicManager);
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
		// The name arguments are ignored; this manager always registers under the fixed temporary
		// publisher name.
		return TemporaryPublisherManagerMBean.OBJECT_NAME;
	}

	// ----------------------------------------------------------------------
	// Implements TopicRegistry interface
	// ----------------------------------------------------------------------

	/**
	 * @see TopicRegistry#getTopicType()
	 */
	public TopicType getTopicType() {
		// Identifies this registry as handling temporary publisher topics.
		return TopicType.TemporaryPublisher;
	}
}
