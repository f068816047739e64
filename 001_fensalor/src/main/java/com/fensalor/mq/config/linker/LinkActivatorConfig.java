/*
 * Configures the connecting side of a linker: the remote host and port to dial, an optional local
 * bind address, timeouts, address reuse and SSL trust-store settings. Instances come from JAXB
 * unmarshalling or from the constructors, and validate() adds a non-empty host check to the
 * parent's checks. toAttributeList extends the parent's map with this class's ten settings, and
 * mergeToMe copies those same ten fields after the parent copies the shared ones.
 */
package com.fensalor.mq.config.linker;

import com.fensalor.mq.config.Validater;
import com.fensalor.mq.config.base.BaseConfig;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class LinkActivatorConfig extends LinkerConfig {

	public final static boolean DEF_REUSE_ADDRESS = false;
	/**
	 * Evaluates to 60000.
	 */
	public final static int DEF_LINKING_TIMEOUT = 60 * 1000;
	public final static boolean DEF_SSL_ENABLED = false;
	/**
	 * The default is 0 for the local port.
	 */
	public final static int DEF_LOCAL_PORT = 0;
	public final static String DEF_TRUSTSTORE = "";
	public final static String DEF_TRUSTSTORE_PWD = "";
	/**
	 * The default is 0 for the idle timeout.
	 */
	public final static int DEF_IDLE_TIMEOUT = 0;

	private static final long serialVersionUID = 7293790302262929715L;
	public static final LinkerType TYPE = LinkerType.LinkActivator;
    @XmlAttribute
    private boolean reuseAddress = DEF_REUSE_ADDRESS;

    @XmlAttribute
	private int linkingTimeout = DEF_LINKING_TIMEOUT;

    @XmlAttribute
	private boolean sslEnabled = DEF_SSL_ENABLED;

    @XmlAttribute
    private int idleTimeout = DEF_IDLE_TIMEOUT;

    /**
     * No default value, so the local host stays null unless it is set or present in the XML.
     */
    @XmlElement
    private String localhost;

	@XmlElement
	private int localPort = DEF_LOCAL_PORT;

	/**
	 * required = true is stated only in the schema sense for JAXB; a Java-built instance can leave
	 * host null, which validate() then rejects.
	 */
	@XmlElement(required = true)
	private String host;

	/**
	 * Although marked required, the field is an int, so an instance that never sets it holds 0,
	 * and validate() does not check the port.
	 */
	@XmlElement(required = true)
	private int port;

	// below are attributes for ssl
	@XmlElement
	private String trustStore = DEF_TRUSTSTORE;

	@XmlElement
	private String trustStorePassword = DEF_TRUSTSTORE_PWD;


	/**
	 * JAXB needs this constructor; name, targets and host stay unset until unmarshalling.
	 */
	public LinkActivatorConfig() {
		/* for JAXB */
		super();
	}

	public LinkActivatorConfig(String id, String targetRouter, String targetLinker) {
		super(id, targetRouter, targetLinker);
	}

	/**
	 * Delegates to the three-argument constructor for name and targets, then sets the remote
	 * endpoint; the remaining fields keep their DEF_ values.
	 */
	public LinkActivatorConfig(String id, String targetRouter, String targetLinker, String host, int port) {
		this(id, targetRouter, targetLinker);
		this.host =host;
		this.port =port;
	}

	public int getLinkingTimeout() {
		return linkingTimeout;
	}

	public void setLinkingTimeout(int linkingTimeout) {
		this.linkingTimeout = linkingTimeout;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSSLEnabled(){
		return sslEnabled;
	}

	public void setSSLEnabled(boolean newValue){
		this.sslEnabled =newValue;
	}

	public String getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(String keyStore) {
		this.trustStore = keyStore;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public void setTrustStorePassword(String keyStorePassword) {
		this.trustStorePassword = keyStorePassword;
	}

	public String getLocalHost() {
		return localhost;
	}

	public void setLocalHost(String localhost) {
		this.localhost = localhost;
	}

	public boolean isReuseAddress() {
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	@Override
	public LinkerType getLinkerType() {
		return TYPE;
	}

	@Override
	public void validate() throws Exception {
		super.validate();
		Validater.validateNotEmpty(host, "Host");
	}

	@Override
	public Map<String, Object> toAttributeList() {
		// Several keys differ from the field names: port becomes "RemotePort" and host becomes
		// "RemoteHost". Consumers of this map depend on these exact strings.
		Map<String, Object> props =super.toAttributeList();
		props.put("TrustStore", trustStore);
		props.put("TrustStorePassword", trustStorePassword);
		props.put("SSLEnabled", sslEnabled);
		props.put("RemotePort", port);
		props.put("RemoteHost", host);
		props.put("LinkingTimeout",linkingTimeout);
		props.put("LocalPort", localPort);
		props.put("LocalHost", localhost);
		props.put("ReuseAddress", reuseAddress);
		props.put("IdleTimeout", idleTimeout);
		return props;
	}

	@Override
	public void mergeToMe(BaseConfig cfg) throws IllegalArgumentException {
		// This check mirrors the parent's and throws the same message when either the type or the
		// name differs.
		if (cfg instanceof LinkActivatorConfig && this.name.equals(cfg.getName())) {
			super.mergeToMe(cfg);
			LinkActivatorConfig newCfg = (LinkActivatorConfig) cfg;
			// Each of the ten fields is overwritten, including with null or 0, so a merge source
			// that lacks a value clears it here.
			this.host =newCfg.host;
			this.idleTimeout =newCfg.idleTimeout;
			this.linkingTimeout =newCfg.linkingTimeout;
			this.localhost =newCfg.localhost;
			this.localPort =newCfg.localPort;
			this.port =newCfg.port;
			this.reuseAddress =newCfg.reuseAddress;
			this.sslEnabled =newCfg.sslEnabled;
			this.trustStore =newCfg.trustStore;
			this.trustStorePassword =newCfg.trustStorePassword;
		} else {
			throw new IllegalArgumentException("Illegal type or name,expected type is "+this.getClass().getSimpleName()+" and actual is "+cfg.getClass().getSimpleName()+",expected name is "+this.name+" and actual is "+cfg.getName()+".");
		}
	}

}
