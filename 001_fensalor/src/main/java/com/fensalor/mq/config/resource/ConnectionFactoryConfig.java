/*
 * Holds JAXB-bound settings for a JMS connection factory, including server address and channel,
 * credentials, message defaults and connection-pool limits, each defaulted in its field
 * initializer. Setters check their input: delivery mode, priority and time-to-live throw
 * IllegalArgumentException on bad values, while the timing and pool setters replace bad values
 * with the field's default. Because XML values are written straight into the annotated fields,
 * these setter checks apply only to code that calls the setters. toAttributeList adds these
 * settings to the base attributes, getObjectName names the bean as a ConnectionFactory, and
 * mergeToMe copies every setting from a same-named factory config.
 */
package com.fensalor.mq.config.resource;

import com.fensalor.mq.config.base.BaseConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.management.ObjectName;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class ConnectionFactoryConfig extends AbstractResourceConfig {
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes, the default for maxMessageSize.
	 */
	public final static int DEF_MAX_MMESSAGE_SIZE = 4 * 1024 * 1024;
	private static final long serialVersionUID = 2097445605900650402L;

	@XmlAttribute(name = "default-delivery-mode")
	private int defaultDeliveryMode = DeliveryMode.PERSISTENT;

	@XmlAttribute(name = "default-priority")
	private int defaultPriority = 4;

	@XmlAttribute(name = "default-time-to-live")
	private long defaultTimeToLive = Message.DEFAULT_TIME_TO_LIVE;

	@XmlAttribute(name = "idle-Timeout")
	private int idleTimeout = 5 * 60;

	@XmlAttribute(name = "min-wait-time")
	private int minWaitTime = 2;

	@XmlAttribute(name = "max-wait-time")
	private int maxWaitTime = 60;

	@XmlAttribute(name = "min-spare-connections")
	private int minFreePoolSize = 5;

	@XmlAttribute(name = "max-spare-connections")
	private int maxFreePoolSize = 30;

	@XmlAttribute(name = "max-connections")
	private int maxPoolSize = -1;

	@XmlAttribute(name = "serverName")
	private String serverName = null;

	@XmlAttribute(name = "serverPort")
	private int serverPort = -1;

	@XmlAttribute(name = "secure")
	private boolean secure = false;

	@XmlAttribute(name = "anonymous")
	private boolean anonymous = true;

	@XmlAttribute(name = "username")
	private String username = null;

	@XmlAttribute(name = "password")
	private String password = null;

	@XmlAttribute(name = "client-id")
	private String clientID = null;

	@XmlAttribute(name = "server-channel")
	private String serverChannel = "default";

	@XmlAttribute(name = "max-message-size")
	private int maxMessageSize = DEF_MAX_MMESSAGE_SIZE;

	@XmlAttribute(name = "checksum-alg")
	private String checkSumAlg;

	public ConnectionFactoryConfig(String name) {
		super(name);
	}

	public ConnectionFactoryConfig() {
		super();
	}

	@Override
	public ResourceType getType() {
		return ResourceType.ConnectionFactory;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getServerChannel() {
		return serverChannel;
	}

	public void setServerChannel(String tDomain) {
		this.serverChannel = tDomain;
	}

	public boolean getSecure() {
		return this.secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean getAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public String getUserName() {
		return username;
	}

	public void setUserName(String userName) {
		this.username = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public int getDefaultDeliveryMode() {
		return defaultDeliveryMode;
	}

	public void setDefaultDeliveryMode(int deliveryMode) {
		// Only the two JMS delivery modes pass; any other value, e.g. 3, throws before the field
		// changes.
		switch (deliveryMode) {
		case DeliveryMode.NON_PERSISTENT:
		case DeliveryMode.PERSISTENT:
			this.defaultDeliveryMode = deliveryMode;
			break;
		default:
			throw new IllegalArgumentException("deliveryMode");
		}
	}

	public int getDefaultPriority() {
		return defaultPriority;
	}

	public void setDefaultPriority(int priority) {
		// The range is inclusive: 0 and 9 are stored, while -1 or 10 throws and the old value
		// stays.
		if (priority < 0 || priority > 9) {
			throw new IllegalArgumentException("priority");
		}
		this.defaultPriority = priority;
	}

	public long getDefaultTimeToLive() {
		return defaultTimeToLive;
	}

	public void setDefaultTimeToLive(long timeToLive) {
		// Zero is accepted; only negative values throw.
		if (timeToLive < 0)
			throw new IllegalArgumentException("timeToLive");
		this.defaultTimeToLive = timeToLive;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public void setIdleTimeout(int idleTimeout) {
		// Zero also falls back, so setIdleTimeout(0) stores 300.
		if (idleTimeout <= 0) {
			idleTimeout = 5 * 60;
		}
		this.idleTimeout = idleTimeout;
	}

	public int getMinWaitTime() {
		return minWaitTime;
	}

	public void setMinWaitTime(int minWaitTime) {
		// Only negative values fall back, so zero is kept: setMinWaitTime(-5) stores 2 and
		// setMinWaitTime(0) stores 0.
		if (minWaitTime < 0) {
			minWaitTime = 2;
		}
		this.minWaitTime = minWaitTime;
	}

	public int getMaxWaitTime() {
		return maxWaitTime;
	}

	public void setMaxWaitTime(int maxWaitTime) {
		// Same rule as setMinWaitTime: -1 stores 60, and 0 is kept.
		if (maxWaitTime < 0) {
			maxWaitTime = 60;
		}
		this.maxWaitTime = maxWaitTime;
	}

	public int getMinFreePoolSize() {
		return minFreePoolSize;
	}

	public void setMinFreePoolSize(int minFreePoolSize) {
		// A negative value such as -3 stores 5; zero is kept.
		if (minFreePoolSize < 0) {
			minFreePoolSize = 5;
		}
		this.minFreePoolSize = minFreePoolSize;
	}

	public int getMaxFreePoolSize() {
		return maxFreePoolSize;
	}

	public void setMaxFreePoolSize(int maxFreePoolSize) {
		// A negative value stores 30; zero is kept.
		if (maxFreePoolSize < 0) {
			maxFreePoolSize = 30;
		}
		this.maxFreePoolSize = maxFreePoolSize;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		// A negative value such as -7 becomes -1; zero and positive values are kept as given.
		if (maxPoolSize < 0) {
			maxPoolSize = -1;
		}
		this.maxPoolSize = maxPoolSize;
	}

	public int getMaxMessageSize() {
		return maxMessageSize;
	}

	public void setMaxMessageSize(int maxMessageSize) {
		// No range check: zero or negative values are stored as given.
		this.maxMessageSize = maxMessageSize;
	}

	public String getCheckSumAlg() {
		return checkSumAlg;
	}

	public void setCheckSumAlg(String checkSumAlg) {
		this.checkSumAlg = checkSumAlg;
	}

	public String getXAConnectionFactoryName() {
		// Returns a fixed class name whatever this config holds.
		return "com.fensalor.jms.client.XAConnectionFactoryImpl";
	}

	@Override
	public void validate() throws Exception {
		// Adds no checks beyond the base validation of the resource name.
		super.validate();
	}

	@Override
	public ObjectName getObjectName() {
		// Follows the base version but passes ResourceType.ConnectionFactory directly, which is
		// also what getType returns here.
		if (getName().startsWith("SYSTEM.")) {
			setMQType(MQType.SystemResource);
		}
		if (getMQType().equals(MQType.SystemResource)) {
			return MBeanUtils.createSystemResourceObjectName(
					ResourceType.ConnectionFactory, getName());
		}
		return MBeanUtils.createResourceObjectName(
				ResourceType.ConnectionFactory, getName());
	}

	@Override
	public Map<String, Object> toAttributeList() {
		// Starts from the base map with Durable, JndiName and Description, and adds this class's
		// settings under their own keys.
		Map<String, Object> attrList = super.toAttributeList();
		attrList.put("DefaultDeliveryMode", defaultDeliveryMode);
		attrList.put("DefaultPriority", defaultPriority);
		attrList.put("DefaultTimeToLive", defaultTimeToLive);
		attrList.put("ServerName", serverName);
		attrList.put("ServerPort", serverPort);
		attrList.put("Secure", secure);
		attrList.put("Anonymous", anonymous);
		attrList.put("UserName", username);
		attrList.put("Password", password);
		attrList.put("ClientID", clientID);
		attrList.put("ServerChannel", serverChannel);
		attrList.put("MaxMessageSize", maxMessageSize);
		attrList.put("IdleTimeout", idleTimeout);
		attrList.put("MinWaitTime", minWaitTime);
		attrList.put("MaxWaitTime", maxWaitTime);
		attrList.put("MinFreePoolSize", minFreePoolSize);
		attrList.put("MaxFreePoolSize", maxFreePoolSize);
		attrList.put("MaxPoolSize", maxPoolSize);
		attrList.put("MinFreePoolSize", minFreePoolSize);
		attrList.put("CheckSumAlg", checkSumAlg);
		return attrList;
	}

	@Override
	public void mergeToMe(BaseConfig other) throws IllegalArgumentException {
		// Type and name are checked here before super.mergeToMe runs, so a mismatch throws before
		// any field is copied.
		if (other instanceof ConnectionFactoryConfig
				&& getName().equals(other.getName())) {
			super.mergeToMe(other);
			ConnectionFactoryConfig obj = (ConnectionFactoryConfig) other;
			// Values are copied straight into the fields, so the setter checks and fallbacks are
			// not applied to merged values.
			anonymous = obj.anonymous;
			checkSumAlg = obj.checkSumAlg;
			clientID = obj.clientID;
			defaultDeliveryMode = obj.defaultDeliveryMode;
			defaultPriority = obj.defaultPriority;
			defaultTimeToLive = obj.defaultTimeToLive;
			idleTimeout = obj.idleTimeout;
			maxFreePoolSize = obj.maxFreePoolSize;
			maxMessageSize = obj.maxMessageSize;
			maxPoolSize = obj.maxPoolSize;
			maxWaitTime = obj.maxWaitTime;
			minFreePoolSize = obj.minFreePoolSize;
			minWaitTime = obj.minWaitTime;
			password = obj.password;
			secure = obj.secure;
			serverChannel = obj.serverChannel;
			serverName = obj.serverName;
			serverPort = obj.serverPort;
			username = obj.username;
			return;
		}
		throw new IllegalArgumentException("Illegal type or name,"
				+ "expected type is " + this.getClass().getSimpleName()
				+ " and actual is " + other.getClass().getSimpleName()
				+ ",expected name is " + getName() + " and actual is "
				+ other.getName() + ".");
	}

}
