/*
 * Holds the settings of one routing connector and keeps them valid. It fills in a default for
 * every setting that has one, checks the name and remote host, and turns the settings into an
 * attribute map for the management layer. It can also take over the values of a later config with
 * the same name. getType, getObjectName and getClazz tie the config to the RoutingConnector MBean
 * type and the class that serves it.
 */
package com.fensalor.mq.routing;

import com.fensalor.mq.config.Convertible;
import com.fensalor.mq.config.Validater;
import com.fensalor.mq.config.base.BaseConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;

/**
 * Settings of one routing connector. The keys of toAttributeList are the writable attribute names
 * of RoutingConnectorMBean, which the config lifecycle sets one by one; TcpNoDelay is no MBean
 * attribute and stays out of that map.
 */
public class RoutingConnectorConfig implements BaseConfig, Convertible {

	public final static int DEF_REMOTE_PORT = 0;
	public final static String DEF_PASSPHRASE = "";
	public final static long DEF_RETRY_INTERVAL = 20000;
	public final static int DEF_PING_TIMEOUT = 30000;
	/**
	 * 60 * 1000 is worked out at compile time to 60000, the same value as DEF_LINKING_TIMEOUT and
	 * twice DEF_PING_TIMEOUT.
	 */
	public final static int DEF_ROUTING_TIMEOUT = 60 * 1000;
	public final static int DEF_LINKING_TIMEOUT = 60 * 1000;
	public final static boolean DEF_TCP_NODELAY = true;
	public final static int DEF_LOCAL_PORT = 0;
	public final static int DEF_SO_LINGER = -1;
	public final static boolean DEF_REUSE_ADDRESS = false;
	public final static boolean DEF_SSL_ENABLED = false;
	public final static String DEF_TRUSTSTORE = "";
	public final static String DEF_TRUSTSTORE_PWD = "";
	public final static boolean DEF_COMPRESS = false;
	public final static int DEF_COMPRESS_THRESHOLD = 1024;
	public final static boolean DEF_ROUTING_EXCHANGE = false;

	private static final long serialVersionUID = -3064402961935513427L;

	/**
	 * The name is set only by the constructors. It is the identity that getObjectName and
	 * mergeToMe rely on, so it never changes after construction.
	 */
	private String name;
	/**
	 * This field and localHost, sslCipherSuites and checkSumAlg have no default, so they start as
	 * null. toAttributeList passes them on as null values.
	 */
	private String remoteHost;
	private int remotePort = DEF_REMOTE_PORT;
	private String passphrase = DEF_PASSPHRASE;
	private long retryInterval = DEF_RETRY_INTERVAL;
	private int pingTimeOut = DEF_PING_TIMEOUT;
	private int routingTimeOut = DEF_ROUTING_TIMEOUT;
	private int linkingTimeout = DEF_LINKING_TIMEOUT;
	private boolean tcpNoDelay = DEF_TCP_NODELAY;
	private String localHost;
	private int localPort = DEF_LOCAL_PORT;
	private int soLinger = DEF_SO_LINGER;
	private boolean reuseAddress = DEF_REUSE_ADDRESS;
	private boolean enableSSL = DEF_SSL_ENABLED;
	private String trustStore = DEF_TRUSTSTORE;
	private String trustStorePassword = DEF_TRUSTSTORE_PWD;
	private String sslCipherSuites;
	private boolean compress = DEF_COMPRESS;
	private int compressThreshold = DEF_COMPRESS_THRESHOLD;
	private String checkSumAlg;
	private boolean routingExchange = DEF_ROUTING_EXCHANGE;

	/**
	 * With this constructor remoteHost stays null, so validate rejects the config until
	 * setRemoteHost is called.
	 */
	public RoutingConnectorConfig(String name) {
		this.name = name;
	}

	public RoutingConnectorConfig(String name, String remoteHost, int remotePort) {
		this(name);
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
	}

	public String getName() {
		return name;
	}

	public MQType getType() {
		return MQType.RoutingConnector;
	}

	/**
	 * The ObjectName is built on each call from the fixed RoutingConnector type and the name. Two
	 * configs with the same name therefore map to the same MBean.
	 */
	public ObjectName getObjectName() {
		return MBeanUtils.createObjectName(MQType.RoutingConnector, name);
	}

	public String getClazz() {
		return RoutingConnector.class.getName();
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public long getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(long retryInterval) {
		this.retryInterval = retryInterval;
	}

	public int getPingTimeOut() {
		return pingTimeOut;
	}

	public void setPingTimeOut(int pingTimeOut) {
		this.pingTimeOut = pingTimeOut;
	}

	public int getRoutingTimeOut() {
		return routingTimeOut;
	}

	public void setRoutingTimeOut(int routingTimeOut) {
		this.routingTimeOut = routingTimeOut;
	}

	public int getLinkingTimeout() {
		return linkingTimeout;
	}

	public void setLinkingTimeout(int linkingTimeout) {
		this.linkingTimeout = linkingTimeout;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public String getLocalHost() {
		return localHost;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public int getSoLinger() {
		return soLinger;
	}

	public void setSoLinger(int soLinger) {
		this.soLinger = soLinger;
	}

	public boolean isReuseAddress() {
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	public boolean isEnableSSL() {
		return enableSSL;
	}

	public void setEnableSSL(boolean enableSSL) {
		this.enableSSL = enableSSL;
	}

	public String getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public String getSSLCipherSuites() {
		return sslCipherSuites;
	}

	public void setSSLCipherSuites(String sslCipherSuites) {
		this.sslCipherSuites = sslCipherSuites;
	}

	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	public int getCompressThreshold() {
		return compressThreshold;
	}

	public void setCompressThreshold(int compressThreshold) {
		this.compressThreshold = compressThreshold;
	}

	public String getCheckSumAlg() {
		return checkSumAlg;
	}

	public void setCheckSumAlg(String checkSumAlg) {
		this.checkSumAlg = checkSumAlg;
	}

	public boolean isRoutingExchange() {
		return routingExchange;
	}

	public void setRoutingExchange(boolean routingExchange) {
		this.routingExchange = routingExchange;
	}

	/**
	 * The name is checked before the remote host, so a config with both wrong reports the name
	 * problem first. No port, timeout or SSL field is checked here.
	 */
	public void validate() throws Exception {
		Validater.validateLeagl(name, "Name");
		Validater.validateNotEmpty(remoteHost, "Remote host");
	}

	/**
	 * A new HashMap is built on every call, so changing it does not affect this config. Primitive
	 * fields are boxed to their wrapper types: retryInterval becomes a Long and the other numbers
	 * become Integers, which matters to any setter that expects a given attribute type. The map
	 * gives no iteration order, so the attributes cannot be relied on to be applied in the order
	 * written here.
	 */
	public Map<String, Object> toAttributeList() {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("RemoteHost", remoteHost);
		props.put("RemotePort", remotePort);
		props.put("Passphrase", passphrase);
		props.put("RetryInterval", retryInterval);
		props.put("PingTimeOut", pingTimeOut);
		props.put("RoutingTimeOut", routingTimeOut);
		props.put("LinkingTimeout", linkingTimeout);
		props.put("LocalHost", localHost);
		props.put("LocalPort", localPort);
		props.put("SoLinger", soLinger);
		props.put("ReuseAddress", reuseAddress);
		// The key is SSLEnabled, while the field is enableSSL and the accessors are isEnableSSL
		// and setEnableSSL.
		props.put("SSLEnabled", enableSSL);
		props.put("TrustStore", trustStore);
		props.put("TrustStorePassword", trustStorePassword);
		props.put("SSLCipherSuites", sslCipherSuites);
		props.put("Compress", compress);
		props.put("CompressThreshold", compressThreshold);
		props.put("CheckSumAlg", checkSumAlg);
		props.put("RoutingExchange", routingExchange);
		return props;
	}

	/**
	 * Copies every setting of a config with the same name into this one; the name is never copied.
	 */
	public void mergeToMe(BaseConfig cfg) throws IllegalArgumentException {
		// Both checks must pass: the argument must be a RoutingConnectorConfig and must have an
		// equal name. For example, merging a config named r2 into one named r1 throws, even though
		// the types match.
		if (cfg instanceof RoutingConnectorConfig && this.name.equals(cfg.getName())) {
			RoutingConnectorConfig newCfg = (RoutingConnectorConfig) cfg;
			// The assignments copy references, so String fields end up shared with newCfg. Null
			// values overwrite existing ones; a null remoteHost in newCfg replaces a set host
			// here.
			this.remoteHost = newCfg.remoteHost;
			this.remotePort = newCfg.remotePort;
			this.passphrase = newCfg.passphrase;
			this.retryInterval = newCfg.retryInterval;
			this.pingTimeOut = newCfg.pingTimeOut;
			this.routingTimeOut = newCfg.routingTimeOut;
			this.linkingTimeout = newCfg.linkingTimeout;
			// tcpNoDelay is copied here even though toAttributeList never exports it.
			this.tcpNoDelay = newCfg.tcpNoDelay;
			this.localHost = newCfg.localHost;
			this.localPort = newCfg.localPort;
			this.soLinger = newCfg.soLinger;
			this.reuseAddress = newCfg.reuseAddress;
			this.enableSSL = newCfg.enableSSL;
			this.trustStore = newCfg.trustStore;
			this.trustStorePassword = newCfg.trustStorePassword;
			this.sslCipherSuites = newCfg.sslCipherSuites;
			this.compress = newCfg.compress;
			this.compressThreshold = newCfg.compressThreshold;
			this.checkSumAlg = newCfg.checkSumAlg;
			this.routingExchange = newCfg.routingExchange;
		} else {
			// The message names the expected and actual simple class names and the expected and
			// actual config names, so either kind of mismatch can be read from one line.
			throw new IllegalArgumentException("Illegal type or name,expected type is "+this.getClass().getSimpleName()+" and actual is "+cfg.getClass().getSimpleName()+",expected name is "+this.name+" and actual is "+cfg.getName()+".");
		}
	}

	@Override
	public String toString() {
		// Only name, remoteHost and remotePort are shown, so the passphrase and trust store
		// password never appear in the text. For example, new RoutingConnectorConfig("r1", "h",
		// 7000) prints RoutingConnectorConfig[name=r1,remoteHost=h,remotePort=7000].
		return String.format("RoutingConnectorConfig[name=%s,remoteHost=%s,remotePort=%d]", name, remoteHost, remotePort);
	}
}
