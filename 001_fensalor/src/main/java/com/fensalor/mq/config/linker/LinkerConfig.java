/*
 * Holds the settings shared by both kinds of linker: name, target router and linker, passphrase,
 * socket options, retry and ping timing, bandwidth and send-rate limits, and a checksum algorithm.
 * Subclasses supply getLinkerType(), which getObjectName() combines with the name to build the
 * management ObjectName. Subclasses extend toAttributeList and mergeToMe by calling these versions
 * first and then adding their own fields. Only fields annotated here are bound to XML, because the
 * access type is NONE.
 */
package com.fensalor.mq.config.linker;

import com.fensalor.mq.config.Validater;
import com.fensalor.mq.config.base.BaseConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class LinkerConfig implements BaseConfig {

	/**
	 * -1 is the default for soLinger.
	 */
	public final static int DEF_SO_LINGER = -1;
	public final static int DEF_SO_TIMEOUT = 0;
	public final static boolean DEF_TCP_NODELAY = false;
	public final static boolean DEF_KEEP_ALIVE = false;
	public final static int DEF_SND_BUFFER = 0;
	public final static int DEF_RCV_BUFFER = 0;
	public final static long DEF_RETRY_INTERVAL = 20000;
	public final static int DEF_PING_TIMEOUT = 30000;
	public final static float DEF_PRIORITY_FACTOR = 1.2F;
	public final static int DEF_BLOCK_BANDWIDTH = 4000;
	public final static int DEF_MIN_BLOCK_BANDWIDTH = 4000;
	public final static int DEF_MAX_SND_RATE = 0;
	/**
	 * Empty string is the passphrase default, so the value is not null unless it is set to null or
	 * merged from a config that holds null.
	 */
	public final static String DEF_PASSPHRASE = "";

	private static final long serialVersionUID = 3937597262575724204L;

	@XmlElement
	protected String passphrase = DEF_PASSPHRASE;

	@XmlElement(required = true)
	protected String targetLinker;

	@XmlElement(required = true)
	protected String targetRouter;

	/**
	 * The identifier passed to the constructors is stored here as name. mergeToMe uses it as the
	 * match key and never overwrites it.
	 */
	@XmlElement(required = true)
	protected String name;

	@XmlAttribute
	protected int soTimeout = DEF_SO_TIMEOUT;

	@XmlAttribute
	protected boolean tcpNoDelay = DEF_TCP_NODELAY;

	@XmlAttribute
	protected boolean keepAlive = DEF_KEEP_ALIVE;

	@XmlAttribute
	protected int soLinger = DEF_SO_LINGER;

	@XmlAttribute
	protected int sndBufferSize = DEF_SND_BUFFER;

	@XmlAttribute
	protected int rcvBufferSize = DEF_RCV_BUFFER;

    @XmlAttribute
    protected long retryInterval = DEF_RETRY_INTERVAL;

	@XmlAttribute
    protected int pingTimeout = DEF_PING_TIMEOUT;

	@XmlAttribute
	protected float priorityFactor = DEF_PRIORITY_FACTOR;
	@XmlAttribute
	protected int blockBandWidth = DEF_BLOCK_BANDWIDTH;
	@XmlAttribute
	protected int minBlockBandWidth = DEF_MIN_BLOCK_BANDWIDTH;
	@XmlAttribute
	protected int maxSndRate = DEF_MAX_SND_RATE;

	/**
	 * Has no default, so it stays null unless configured; toAttributeList then puts a null value
	 * under "CheckSumAlg".
	 */
	@XmlAttribute
	protected String checkSumAlg;

	/**
	 * JAXB needs this constructor; the required elements stay null until unmarshalling sets them.
	 */
	protected LinkerConfig() {
	}

	protected LinkerConfig(String id, String targetRouter, String targetLinker) {
		this.name = id;
		this.targetRouter = targetRouter;
		this.targetLinker = targetLinker;
	}

	public ObjectName getObjectName() {
		// getLinkerType() is abstract, so the resulting name distinguishes acceptors from
		// activators that share the same name.
		return MBeanUtils.createObjectName(MQType.Linker, getLinkerType(), getName());
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public String getTargetLinker() {
		return targetLinker;
	}

	public void setTargetLinker(String targetLinker) {
		this.targetLinker = targetLinker;
	}

	public String getTargetRouter() {
		return targetRouter;
	}

	public void setTargetRouter(String targetRouter) {
		this.targetRouter = targetRouter;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public int getSoLinger() {
		return soLinger;
	}

	public void setSoLinger(int soLinger) {
		this.soLinger = soLinger;
	}

	public int getSndBufferSize() {
		return sndBufferSize;
	}

	public void setSndBufferSize(int sendBufferSize) {
		this.sndBufferSize = sendBufferSize;
	}

	public int getRcvBufferSize() {
		return rcvBufferSize;
	}

	public void setRcvBufferSize(int rcvBufferSize) {
		this.rcvBufferSize = rcvBufferSize;
	}

	public long getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(long retryInterval) {
		this.retryInterval = retryInterval;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getPriorityFactor() {
		return priorityFactor;
	}

	public void setPriorityFactor(float priorityFactor) {
		this.priorityFactor = priorityFactor;
	}

	public int getBlockBandWidth() {
		return blockBandWidth;
	}

	public void setBlockBandWidth(int blockBandWidth) {
		this.blockBandWidth = blockBandWidth;
	}

	public int getMinBlockBandWidth() {
		return minBlockBandWidth;
	}

	public void setMinBlockBandWidth(int minBlockBandWidth) {
		this.minBlockBandWidth = minBlockBandWidth;
	}

	public int getMaxSndRate() {
		return maxSndRate;
	}

	public void setMaxSndRate(int maxSndRate) {
		this.maxSndRate = maxSndRate;
	}

	public String getCheckSumAlg() {
		return checkSumAlg;
	}

	public void setCheckSumAlg(String checkSumAlg) {
		this.checkSumAlg = checkSumAlg;
	}

	/**
	 * Each subclass returns its own constant TYPE.
	 */
	public abstract LinkerType getLinkerType();

	/**
	 * Declared final so every subclass reports itself as MQType.Linker.
	 */
	public final MQType getType() {
		return MQType.Linker;
	}

	public void validate() throws Exception {
		// Checks name and both targets in that order, so the first failing field determines which
		// error is raised.
		Validater.validateLeagl(name, "Name");
		Validater.validateLeagl(targetRouter,"Target router");
		Validater.validateLeagl(targetLinker,"Target linker");
	}

	public Map<String,Object> toAttributeList() {
		// A new map is built on every call, which lets subclasses add their own entries without
		// touching shared state. The name itself is not among the keys.
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("TargetLinker", targetLinker);
		props.put("TargetRouter", targetRouter);
		props.put("Passphrase", passphrase);
		props.put("SoTimeout", soTimeout);
		props.put("SoLinger", soLinger);
		props.put("TcpNoDelay", tcpNoDelay);
		props.put("KeepAlive", keepAlive);
		props.put("PingTimeout", pingTimeout);
		props.put("RetryInterval", retryInterval);
		props.put("RcvBufferSize", rcvBufferSize);
		props.put("SndBufferSize", sndBufferSize);
		props.put("PriorityFactor", priorityFactor);
		props.put("BlockBandWidth", blockBandWidth);
		props.put("MinBlockBandWidth", minBlockBandWidth);
		props.put("MaxSndRate", maxSndRate);
		props.put("CheckSumAlg", checkSumAlg);
		return props;
	}

    public LinkerConfig clone() throws CloneNotSupportedException {
        // Object.clone copies every field of the runtime class, including subclass fields. The
        // fields are primitives and Strings, so the copy shares only immutable values.
        return (LinkerConfig) super.clone();
    }

	/**
	 * Copies the settings of a linker config with the same name into this one.
	 *
	 * @param cfg
	 */
	public void mergeToMe(BaseConfig cfg) throws IllegalArgumentException {
		// Name is the match key: it is compared here and left out of the sixteen fields copied
		// below, so a merge never renames this config.
		if (cfg instanceof LinkerConfig && this.name.equals(cfg.getName())) {
			LinkerConfig newCfg = (LinkerConfig)cfg;
			this.blockBandWidth = newCfg.blockBandWidth;
			this.checkSumAlg = newCfg.checkSumAlg;
			this.keepAlive = newCfg.keepAlive;
			this.maxSndRate = newCfg.maxSndRate;
			this.minBlockBandWidth = newCfg.minBlockBandWidth;
			this.passphrase = newCfg.passphrase;
			this.pingTimeout = newCfg.pingTimeout;
			this.priorityFactor = newCfg.priorityFactor;
			this.rcvBufferSize = newCfg.rcvBufferSize;
			this.retryInterval = newCfg.retryInterval;
			this.sndBufferSize = newCfg.sndBufferSize;
			this.soLinger = newCfg.soLinger;
			this.soTimeout = newCfg.soTimeout;
			this.targetLinker = newCfg.targetLinker;
			this.targetRouter = newCfg.targetRouter;
			this.tcpNoDelay = newCfg.tcpNoDelay;
		} else {
			throw new IllegalArgumentException("Illegal type or name,expected type is "+this.getClass().getSimpleName()+" and actual is "+cfg.getClass().getSimpleName()+",expected name is "+this.name+" and actual is "+cfg.getName()+".");
		}
	}

}
