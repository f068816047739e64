/*
 * Abstract JMX management base for a message destination whose attributes are stored in a
 * DestinationConfig. Each setter writes through to that config, raises the isModified flag and
 * sends an attribute-change notification, so the state can be persisted later through the
 * ResourceManager. Subclasses supply the running destination and its LocalQueue. The shared
 * helpers let a subclass start the MBeans of its dispatch targets, build a DispatchList over those
 * targets, map Queue/Topic target names to live destinations and remove a JNDI binding when the
 * destination stops.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.DestinationConfig;
import com.fensalor.mq.config.resource.DispatchListConfig;
import com.fensalor.mq.config.resource.DispatchTargetConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.dispatch.DispatchItem;
import com.fensalor.mq.dispatch.DispatchList;
import com.fensalor.mq.dispatch.DispatchPolicy;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.server.J2EEServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public abstract class ManagedDestination<T extends DestinationConfig> extends ManagedResource<T> implements ManagedDestinationMBean<T> {
	private static final long serialVersionUID = -3623105303880787445L;
	/**
	 * Server singleton captured once at construction and used for every later repository, topic
	 * manager and default lookup.
	 */
	protected final MQServer server;
	/**
	 * Raised by the attribute setters; subclasses clear it once the config has been persisted.
	 */
	protected boolean isModified;
	/**
	 * JNDI name recorded at start so that stopping unbinds the name that was actually bound.
	 */
	protected String boundName;	
	/**
	 * The superclass is given the config's name, and getName() is then validated; a name that is
	 * not managed-object compatible fails with IllegalArgumentException before the object can be
	 * used.
	 */
	protected ManagedDestination(String type, String subType, ResourceManager resourceMgr, T config) {
		super(type, subType, config.getName());
		this.resourceMgr = resourceMgr;
		this.config = config;
		this.server = MQServer.getInstance();		
		String name = getName();
		if (!StringUtils.isManagedObjectCompatibleName(name)) {
			throw new IllegalArgumentException("Invalid destination name: " + name);
		}
	}
	protected ManagedDestination(String type, ResourceManager resourceMgr, T config) {
		this(type, null, resourceMgr, config);
	}

	@Override
	protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
		// A caller-supplied ObjectName is kept; only when it is null does the superclass derive
		// one.
		return name == null ? super.getObjectName(server, name) : name;
	}
	public ObjectName getParent() {
		return J2EEServer.OBJECT_NAME;
	}
	public ObjectName getObjectName() {
	    return ((DestinationConfig)config).getObjectName();
	}

    /**
     * Returns the same config-held name as getObjectName().
     */
    public ObjectName objectName() {
        return ((DestinationConfig)config).getObjectName();
    }

	public boolean isModified() {
		return isModified;
	}
	public void setModified(boolean value) {
		isModified = value;
	}
	public String getStoreProviderName() {
		return ((DestinationConfig)config).getStoreProviderName();
	}
	/**
	 * There is no equality check, so the flag is raised and a notification is sent even when the
	 * value is unchanged.
	 */
	public void setStoreProviderName(String value) {
		String oldValue = ((DestinationConfig)config).getStoreProviderName();
		((DestinationConfig)config).setStoreProviderName(value);
		isModified = true;
		sendAttributeChangeNotification("StoreProviderName", "java.lang.String", oldValue, value);
	}

	public T getConfig() {
		return config;
	}

	/**
	 * A null name is skipped. A missing binding is silently ignored, and other naming errors are
	 * logged rather than thrown, so a stop sequence that calls this continues.
	 */
	protected void unbind(String name) {
		if (null != name) {
			Context context = null;
			try {
				context = new InitialContext();
				context.unbind(name);
			} catch (NameNotFoundException e) {
			} catch (NamingException e) {
				log.error("Unbind queue failed", e);
			}
		}
	}

	public void updateConfig() throws Exception {
	    // Only durable configs are handed to the ResourceManager; for non-durable ones this does
	    // nothing.
	    if( ((DestinationConfig)config).isDurable() )
	        resourceMgr.resourceUpdated(config);
	}

	public String getDeadLetterQueue(){
		return ((DestinationConfig)config).getDeadLetterQueueName();
	}
	public void setDeadLetterQueue(String value) {
		String oldValue = ((DestinationConfig)config).getDeadLetterQueueName();
		// StringUtils.isModified guards the write, so an unchanged value produces no write, no
		// flag and no notification.
		if ( StringUtils.isModified(oldValue, value) ) {
			((DestinationConfig)config).setDeadLetterQueueName(value);
			isModified = true;
			sendAttributeChangeNotification("DeadLetterQueue", oldValue, value);
		}
	}
	
	public String getDeadLetterPolicyURI(){
		return ((DestinationConfig)config).getDeadLetterPolicyURI();
	}
	public void setDeadLetterPolicyURI(String value) {
		String oldValue = ((DestinationConfig)config).getDeadLetterPolicyURI();
		if ( StringUtils.isModified(oldValue, value) ) {
			((DestinationConfig)config).setDeadLetterPolicyURI(value);
			isModified = true;
			sendAttributeChangeNotification("DeadLetterPolicyURI", oldValue, value);
		}
	}
	
    public String getParallelLoadGroup() {
        return ((DestinationConfig)config).getParallelLoadGroup();
    }
    
    public void setParallelLoadGroup(String group) {
        String oldValue = ((DestinationConfig)config).getParallelLoadGroup();
        if (StringUtils.isModified(oldValue, group)) {
            ((DestinationConfig)config).setParallelLoadGroup(group);
            isModified = true;
            sendAttributeChangeNotification("ParallelLoadGroup", oldValue, group);
        }
    }

	/**
	 * Starts the MBean of each configured dispatch target so the targets are running before they
	 * are resolved into live destinations. A null list does nothing, and a target whose type is
	 * neither Queue nor Topic is skipped.
	 */
	protected void startDispatchTargets(DispatchListConfig dispatchListConfig) throws Exception {
		if (dispatchListConfig == null) {
			return;
		}
		List<DispatchTargetConfig> dispatchTargets = dispatchListConfig.getDispatchTargets();
		for (DispatchTargetConfig dispatchTargetConfig : dispatchTargets) {
			String dispatchTargetName = dispatchTargetConfig.getTargetName();

			if(dispatchTargetConfig.getType().equals(ResourceType.Queue.toString())) {
				// The MBeans are looked up by resource type and target name; every matching
				// ObjectName in the set is passed to the micro-container.
				Set<ObjectName> objectName = MBeanUtils.queryResourceObjectName(ResourceType.Queue, null, dispatchTargetName, getMBeanServer());
				resourceMgr.getMQMicroContainer().startMBean(objectName);
			}

			if(dispatchTargetConfig.getType().equals(ResourceType.Topic.toString())) {
				Set<ObjectName> objectName = MBeanUtils.queryResourceObjectName(ResourceType.Topic, null, dispatchTargetName, getMBeanServer());
				resourceMgr.getMQMicroContainer().startMBean(objectName);
			}
		}
	}

	/**
	 * A null list config means no dispatch list is built. Otherwise the integer policy from the
	 * config is turned into a DispatchPolicy, and each configured target is resolved through
	 * findTarget and added to a list constructed over the given queue.
	 */
	protected void initDispatchList(LocalQueue queue, DispatchListConfig dispatchListConfig) throws MessageQueueException {
		if (dispatchListConfig == null) {
			return;
		}
		
		DispatchList dispatchList = new DispatchList(queue);
		dispatchList.setPolicy(DispatchPolicy.create(dispatchListConfig.getPolicy()));

		List<DispatchTargetConfig> dispatchTargets = dispatchListConfig.getDispatchTargets();
		for (DispatchTargetConfig dispatchTargetConfig : dispatchTargets) {
			String targetName = dispatchTargetConfig.getTargetName();
			String targetType = dispatchTargetConfig.getType();
			AMQDestination dest = findTarget(targetName, targetType);

			dispatchList.addTarget(dest);
		}
	}
	/**
	 * Queue names are resolved through the queue repository and topic names through the topic
	 * manager. An unknown type, or a topic lookup that throws MessageQueueException, yields null.
	 */
	protected AMQDestination findTarget(String targetName, String targetType) {
		AMQDestination dest = null;

		if (targetType.equals(ResourceType.Queue.toString())) {
			dest = server.getQueueRepository().getMessageQueue(targetName);
		}
		if (targetType.equals(ResourceType.Topic.toString())) {
			try {
				dest = server.getTopicManager().getTopicBroker(targetName);
			} catch (MessageQueueException e) {
				dest = null;
			}
		}

		return dest;
	}

	/**
	 * Returns null for a null list. Targets for which the ResourceManager finds no MBean are left
	 * out, so the result can be shorter than the target map.
	 */
	protected List<ManagedDestinationMBean> getDispatchDestinationMBeans(DispatchList dlist) {
		if (dlist == null) {
			return null;
		}
		List<ManagedDestinationMBean> list = new ArrayList<ManagedDestinationMBean>();
		Iterator<DispatchItem> iter = dlist.getDispatchTargets().values().iterator();
		while (iter.hasNext()) {
			DispatchItem target = iter.next();
			Object bean = null;
			bean = resourceMgr.findDestinationMBean(target.getTarget(), null, target.getTargetName());
			if (bean != null ) {
				list.add((ManagedDestinationMBean)bean);
			}
		}
		return list;
	}

	/**
	 * With no local queue this reports 0 cleared messages instead of failing.
	 */
	public int clearAllMessages() throws Exception {
		LocalQueue dest = getLocalQueue();
		if (dest == null) {
			return 0;
		}
		return clearAllMessages(dest);
	}
	/**
	 * Unlike the public overload, a null queue here is a caller error and raises
	 * NullPointerException.
	 */
	protected int clearAllMessages(LocalQueue queue) throws Exception {
		if (queue == null) {
			throw new NullPointerException("queue can not be null.");
		}
		return queue.clearAllMessage();
	}
	public abstract AMQDestination getDestination();

	public abstract boolean isDestinationManaged(AMQDestination dest);

	public int getCacheSize() {
		return ((DestinationConfig)config).getCacheSize();
	}
	/**
	 * Unconditional, like setStoreProviderName: the flag and the notification occur even when the
	 * value is unchanged.
	 */
	public void setCacheSize(int value) {
		int oldValue = ((DestinationConfig)config).getCacheSize();
		((DestinationConfig)config).setCacheSize(value);
		isModified = true;
		sendAttributeChangeNotification("CacheSize", "java.lang.Integer", oldValue, value);
	}
	
	public int getExpiryCheckInterval() {
		return ((DestinationConfig)config).getExpiryCheckInterval();
	}
	
	public void setExpiryCheckInterval(int value) {
		int oldValue = ((DestinationConfig)config).getExpiryCheckInterval();
		((DestinationConfig)config).setExpiryCheckInterval(value);
		isModified = true;
		sendAttributeChangeNotification("ExpiryCheckInterval", "java.lang.Integer", oldValue, value);
	}
	
	public Boolean isDynamicPriority() {
		return ((DestinationConfig)config).isDynamicPriority();
	}
	public void setDynamicPriority(Boolean dynamicPriority) {
		Boolean oldValue = ((DestinationConfig)config).isDynamicPriority();
		((DestinationConfig)config).setDynamicPriority(dynamicPriority);
		isModified = true;
		sendAttributeChangeNotification("DynamicPriority", "java.lang.Boolean", oldValue, dynamicPriority);
	}
	public int getDynamicPriorityWeight() {
		return ((DestinationConfig)config).getDynamicPriorityWeight();
	}
	/**
	 * The change is announced under the attribute name "Threshold", which is what listeners see
	 * for this setter.
	 */
	public void setDynamicPriorityWeight(int threshold) {
		int oldValue = ((DestinationConfig)config).getDynamicPriorityWeight();
		((DestinationConfig)config).setDynamicPriorityWeight(threshold);
		isModified = true;
		sendAttributeChangeNotification("Threshold", "java.lang.Integer", oldValue, threshold);
	}
	
    public int getDepth() {
        return ((DestinationConfig)config).getDepth();
    }

    /**
     * Set the queue depth
     */
    public void setDepth(int depth) {
        int current = ((DestinationConfig)config).getDepth();
        // Primitive comparison: setting the current depth again does nothing, so no notification
        // is sent.
        if (current != depth) {
            ((DestinationConfig)config).setDepth(depth);
            this.isModified = true;
            this.sendAttributeChangeNotification("Depth", current, depth);
        }
    }

    /**
     * Gets the Volume of this queue
     */
    public int getVolume() {
        return ((DestinationConfig)config).getVolume();
    }

    /**
     * Set the queue volume
     */
    public void setVolume(int volume) {
        int current = ((DestinationConfig)config).getVolume();
        if (current != volume) {
            ((DestinationConfig)config).setVolume(volume);
            this.isModified = true;
            this.sendAttributeChangeNotification("Volume", current, volume);
        }
    }
	
    public int getMaxMessageSize() {
        return ((DestinationConfig)config).getMaxMessageSize();
    }

    /**
     * Set the queue max message size
     */
    public void setMaxMessageSize(int size) {
        int current = ((DestinationConfig)config).getMaxMessageSize();
        if (current != size) {
            ((DestinationConfig)config).setMaxMessageSize(size);
            this.isModified = true;
            this.sendAttributeChangeNotification("MaxMessageSize", current, size);
        }
    }

    public String getEQPolicyUri() {
		return ((DestinationConfig)config).getEQPolicyUri();
    }

    public void setEQPolicyUri(String uri) {
		String oldValue = ((DestinationConfig)config).getEQPolicyUri();
		if ( StringUtils.isModified(oldValue, uri) ) {
			((DestinationConfig)config).setEQPolicyUri(uri);
			isModified = true;
			// The notification reports this change under the attribute name "DepthPolicyUri".
			sendAttributeChangeNotification("DepthPolicyUri", oldValue, uri);
		}
    }

    /**
     * Reports 0 when the subclass has no local queue, for example before the first start.
     */
    public long getMessageCount() throws Exception {
    	LocalQueue dest = getLocalQueue();
    	if (dest == null) {
    		return 0;
    	}
        return dest.getMessageCount();
    }
    
    /**
     * May return null; clearAllMessages() and getMessageCount() treat null as an empty
     * destination.
     */
    protected abstract LocalQueue getLocalQueue();
    
    public long getTimeToLive() {
        return ((DestinationConfig)config).getTimeToLive();
    }

    /**
     * Written and announced without comparing against the current value.
     */
    public void setTimeToLive(long timeToLive) {
        long current = ((DestinationConfig)config).getTimeToLive();
        ((DestinationConfig)config).setTimeToLive(timeToLive);
        this.isModified = true;
        this.sendAttributeChangeNotification("TimeToLive", "java.lang.Long", current, timeToLive);
    }

	public String getEventPolicy() {
		return ((DestinationConfig)config).getEventPolicy();
    }

    /**
     * Follows the same isModified-guarded pattern as the other string attributes.
     */
    public void setEventPolicy(String name) {
		String oldValue = ((DestinationConfig)config).getEventPolicy();
		if ( StringUtils.isModified(oldValue, name) ) {
			((DestinationConfig)config).setEventPolicy(name);
			isModified = true;
			sendAttributeChangeNotification("EventPolicy", oldValue, name);
		}
    }
}
