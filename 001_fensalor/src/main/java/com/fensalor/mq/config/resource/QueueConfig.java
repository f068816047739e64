/*
 * Abstract base for every queue configuration: it adds cluster settings and an in-memory message
 * filter to the destination settings it inherits. Concrete subclasses supply only getQueueType,
 * which getObjectName passes to MBeanUtils to build the management name. toAttributeList and
 * mergeToMe each call the superclass version first and then add or copy the queue-level fields.
 */
package com.fensalor.mq.config.resource;

import com.fensalor.mq.config.base.BaseConfig;
import com.fensalor.mq.filter.MessageFilter;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.Map;

import javax.management.ObjectName;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Title: MQ
 * Description: A base config class used to configure a queue.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class QueueConfig extends DestinationConfig {
	private static final long serialVersionUID = -5715448210049149572L;

	protected QueueConfig(){}	
	
	public static final boolean DEFAULT_CLUSTERED = false;
	public static final int DEFAULT_CLUSTER_PRIORITY = 4;
	public static final int DEFAULT_CLUSTER_WEIGHT = 10;
	
	@XmlAttribute(name = "clustered") private boolean clustered = DEFAULT_CLUSTERED;
	@XmlAttribute(name = "cluster-priority") private int clusterPriority = DEFAULT_CLUSTER_PRIORITY;
	@XmlAttribute(name = "cluster-weight") private int clusterWeigth = DEFAULT_CLUSTER_WEIGHT;
	/**
	 * The filter has no XML annotation, and the class uses XmlAccessType.NONE, so it is never read
	 * from or written to XML. It is set only through setMessageFilter or mergeToMe, and
	 * toAttributeList leaves it out.
	 */
	private MessageFilter filter;
	
	protected QueueConfig(String name)
	{
		super(name);
	}
	
	public MessageFilter getMessageFilter()
	{
		return filter;
	}
	/**
	 * {@inheritDoc}.
	 * Queues whose name starts with "SYSTEM." are treated as system resources.
	 */
	@Override
	public ObjectName getObjectName()
	{
		// This check changes state: a name such as "SYSTEM.Queue.DeadLetter.DeadLetterQueue" sets
		// the MQ type to SystemResource on this config before the branch below reads it. The
		// branch then picks the system-resource object name.
		if(getName().startsWith("SYSTEM."))
			setMQType(MQType.SystemResource);
		if(getMQType().equals(MQType.SystemResource))
			return MBeanUtils.createSystemResourceObjectName(ResourceType.Queue, getQueueType(), getName());
		else
			return MBeanUtils.createResourceObjectName(ResourceType.Queue, getQueueType(), getName());
	}
	/**
	 * Gets the QueueType of the queue.
	 * @return The QueueType of the queue.
	 */
	public abstract QueueType getQueueType();
	
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public ResourceType getType() {
		return ResourceType.Queue;
	}
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public Map<String, Object> toAttributeList(){
		Map<String, Object> map=super.toAttributeList();
		map.put("Clustered", clustered);
		map.put("ClusterPriority", clusterPriority);
		map.put("ClusterWeight", clusterWeigth);
		return map;
	}
	public boolean isClustered() {
		return clustered;
	}
	public void setClustered(boolean clustered) {
		this.clustered = clustered;
	}
	public int getClusterPriority() {
		return clusterPriority;
	}
	public void setClusterPriority(int clusterPriority) {
		// The valid range is 0 to 9 inclusive. Out-of-range input is replaced without an error, so
		// 12 or -1 is stored as 4.
		if(clusterPriority<0 || clusterPriority>9)
		{
			clusterPriority=DEFAULT_CLUSTER_PRIORITY;
		}
		this.clusterPriority = clusterPriority;
	}
	public int getClusterWeigth() {
		return clusterWeigth;
	}
	public void setClusterWeigth(int clusterWeigth) {
		// The valid range is 1 to 100 inclusive, so 0 or 150 is stored as 10 without an error.
		if(clusterWeigth<1 || clusterWeigth>100)
		{
			clusterWeigth=DEFAULT_CLUSTER_WEIGHT;
		}
		this.clusterWeigth = clusterWeigth;
	}
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void mergeToMe(BaseConfig other) throws IllegalArgumentException {
		// Both the type and the name must match, otherwise an IllegalArgumentException is thrown.
		// The superclass merge runs first, so the destination fields are copied before the cluster
		// fields.
		if(other instanceof QueueConfig && getName().equals(other.getName()))
		{
			super.mergeToMe(other);
			QueueConfig config=(QueueConfig)other;
			this.clustered=config.clustered;
			this.clusterPriority=config.clusterPriority;
			this.clusterWeigth=config.clusterWeigth;			
			// The same MessageFilter object is assigned here, so both configs refer to one filter
			// instance.
			this.filter=config.filter;
		}
		else
		{
			throw new IllegalArgumentException("Illegal type or name,expected type is "+this.getClass().getSimpleName()+" and actual is "+other.getClass().getSimpleName()+
					",expected name is "+getName()+" and actual is "+other.getName()+".");
		}	
	}
	/**
	 * Sets the messsage filter.
	 * @param filter The messsage filter.
	 */
	public void setMessageFilter(MessageFilter filter) {
		this.filter=filter;
	}
}
