package com.fensalor.mq.config.resource;

import com.fensalor.mq.config.base.BaseConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.List;

import javax.management.ObjectName;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The topic configuration.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class TopicConfig extends DestinationConfig implements
		DispatchPolicyConfig {

	/**
	 * Serialized form version; keep it stable to read existing serialized instances.
	 */
	private static final long serialVersionUID = 1124553513269168305L;

	/**
	 * May be null after unmarshalling when the element is absent; use getSubsConfig for a non-null
	 * value.
	 */
	@XmlElement(name = "subscribers")
	private SubscribersConfig subsConfig;

	/** Constructs a blank config. */
	public TopicConfig() {
	}

	public TopicConfig(String name) {
		super(name);
	}

	/** {@inheritDoc} */
	@Override
	public ResourceType getType() {
		return ResourceType.Topic;
	}

	/**
	 * Returns {@link #subsConfig}.
	 * This will never be null, the blank configuration will be create if not exists.
	 * 
	 * @return Returns the subsConfig.
	 */
	public SubscribersConfig getSubsConfig() {
		// Creates the config lazily on first access, so this getter has the side effect of filling
		// the field.
		if (subsConfig == null)
			subsConfig = new SubscribersConfig();
		return subsConfig;
	}

	/**
	 * Sets {@link #subsConfig}.
	 * 
	 * @param subsConfig
	 *            The subsConfig to set.
	 */
	public void setSubsConfig(SubscribersConfig subsConfig) {
		this.subsConfig = subsConfig;
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws Exception {
		super.validate();
	}

	/**
	 * Return the type of the topic, according to the type, different logic
	 * steps will be used while new subscriber subscribing or new topic coming.
	 */
	public abstract TopicType getTopicType();

	/** {@inheritDoc} */
	@Override
	public ObjectName getObjectName() {
		// Side effect: a name with the system prefix permanently switches this config's MQ type to
		// SystemResource before the object name is built.
		if (this.getName().startsWith(SystemResourcePrefix))
			this.setMQType(MQType.SystemResource);
		
		if (this.getMQType().equals(MQType.SystemResource)) {
			return MBeanUtils.createSystemResourceObjectName(ResourceType.Topic,
				this.getTopicType(),
				this.getName());
		} else {
			return MBeanUtils.createResourceObjectName(ResourceType.Topic, this
					.getTopicType(), this.getName());
		}
	}

	/** Get and remove the subscriber config from a Durable Publisher Config. */
	public SubscriberConfig removeSubscriberConfig(String subName) {
		// Reads the field directly rather than through getSubsConfig, so a missing config returns
		// null without being created.
		SubscribersConfig cfg = subsConfig;
		if (cfg == null)
			return null;
		List<SubscriberConfig> list = cfg.getSubscribers();
		if (list != null)
			for (int i = 0; i != list.size(); ++i) {
				SubscriberConfig subConfig = list.get(i);
				// Throws NullPointerException if a stored subscriber has a null name; only the
				// first match is removed.
				if (subConfig.getSubName().equals(subName)) {
					subConfig = list.remove(i);
					return subConfig;
				}
			}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void mergeToMe(BaseConfig newConf) throws IllegalArgumentException {
		if (newConf instanceof TopicConfig
				&& this.getName().equals(newConf.getName())) {
			super.mergeToMe(newConf);
			// Shares the subscribers object with newConf instead of copying it.
			this.subsConfig = ((TopicConfig) newConf).subsConfig;
		} else {
			throw new IllegalArgumentException("Illegal type or name,expected type is "
					+ this.getClass().getSimpleName()
					+ " and actual is "
					+ newConf.getClass().getSimpleName()
					+ ",expected name is "
					+ this.getName() + " and actual is " + newConf.getName() + ".");
		}
	}

}
