package com.fensalor.mq.config.resource;

import com.fensalor.mq.config.Validater;
import com.fensalor.mq.config.base.BaseConfig;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The remote queue configuration.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class RemoteQueueConfig extends QueueConfig {

	/**
	 * The default value that will be used if
	 * {@link #setTwoPhaseTransfer(boolean) TwoPhase} is not set.
	 */
	public static final boolean DEF_2P_TRANSFER = true;

	/**
	 * The default value that will be used if
	 * {@link #setMaxUnAckCount(int) MaxUnAckCount} is not set.
	 */
	public static final int DEF_MAX_UNACK_COUNT = 20;

	/**
	 * The default value that will be used if
	 * {@link #setMaxUnAckSize(long) MaxUnAckSize} is not set.
	 */
	public static final long DEF_MAX_UNACK_SIZE = 5000000;

	/**
	 * The default value that will be used if
	 * {@link #setTransportPriority(int) TransportPriority} is not set.
	 */
	public static final int DEF_TRANSPORT_PRIORITY = 5;

	/** If {@link #destTypeWrapper} is not set, we will use this value. */
	public static final DestType DEF_DEST_TYPE = DestType.Queue;

	/**
	 * Serialized form version; changing it makes previously serialized instances of this class
	 * unreadable.
	 */
	private static final long serialVersionUID = -7985323622293754787L;

	/** The remote router of destination queue stay in. */
	@XmlAttribute(name = "remote-router", required = true)
	private String remoteRouter;

	/** Remote queue name the binding is implemented to. */
	@XmlAttribute(name = "remote-dest", required = true)
	private String remoteDest;

	/** The name of binding linker implementing this queue binding. */
	@XmlAttribute(name = "binding-linker", required = true)
	private String bindingLinker;

	/**
	 * The destination type retained in target router, which represents this
	 * remote queue.
	 */
	@XmlAttribute(name = "dest-type", required = true)
	private DestTypeWrapper destTypeWrapper = new DestTypeWrapper(DEF_DEST_TYPE);

	/** Decide whether to transfer message to target router twice or not. */
	@XmlAttribute(name = "two-phase-transfer")
	private boolean twoPhaseTransfer = DEF_2P_TRANSFER;

	/**
	 * Cap on unacknowledged messages per connection when two-phase transfer is on; the setter
	 * lifts values of zero or less to 1.
	 */
	@XmlAttribute(name = "max-unAck-count")
	private int maxUnAckCount = DEF_MAX_UNACK_COUNT;

	/**
	 * Cap in bytes on unacknowledged messages per connection when two-phase transfer is on; the
	 * setter lifts values of zero or less to 1, so 5000000 is the default.
	 */
	@XmlAttribute(name = "max-unAck-size")
	private long maxUnAckSize = DEF_MAX_UNACK_SIZE;

	/** The transmit priority to deliver to target router. */
	@XmlAttribute(name = "transport-priority")
	private int transportPriority = DEF_TRANSPORT_PRIORITY;

	/** Constructs a blank config. */
	public RemoteQueueConfig() {
	}

	public RemoteQueueConfig(String name) {
		super(name);
	}

	public RemoteQueueConfig(String name, String remoteRouter,
			String remoteQueue, String bindingLinker, DestType destType) {
		// Chaining to the name constructor first keeps the default destTypeWrapper, which is then
		// updated in place rather than replaced.
		this(name);
		this.remoteRouter = remoteRouter;
		this.remoteDest = remoteQueue;
		this.bindingLinker = bindingLinker;
		this.destTypeWrapper.setDestType(destType);
	}

	/**
	 * A connection is suggested to send maxUnAckCount messages one time. If
	 * {@link #isTwoPhaseTransfer() TwoPhaseTransfer} is set to true, this value
	 * is used to prevent too many messages being sent without
	 * acknowledgements.
	 * 
	 * @return Returns the maxUnAckCount.
	 */
	public int getMaxUnAckCount() {
		return maxUnAckCount;
	}

	/**
	 * {@link #getMaxUnAckCount()}.
	 * 
	 * @param maxUnAckCount
	 *            The maxUnAckCount to set.
	 */
	public void setMaxUnAckCount(int maxUnAckCount) {
		// Clamps instead of rejecting, so a zero or negative value such as -5 is stored as 1 and
		// at least one unacknowledged message is always allowed.
		if (maxUnAckCount <= 0)
			maxUnAckCount = 1;
		this.maxUnAckCount = maxUnAckCount;
	}

	/**
	 * A connection is suggested to send maxUnAckSize message concurrently. If
	 * {@link #isTwoPhaseTransfer() TwoPhaseTransfer} is set to true, this value
	 * is used to prevent too large messages being sent without
	 * acknowledgements.
	 * 
	 * @return Returns the maxUnAckSize.
	 */
	public long getMaxUnAckSize() {
		return maxUnAckSize;
	}

	/**
	 * {@link #getMaxUnAckSize()}.
	 * 
	 * @param maxUnAckSize
	 *            The maxUnAckSize to set.
	 */
	public void setMaxUnAckSize(long maxUnAckSize) {
		// Same clamp as the count: zero or negative becomes 1 byte, so the limit never disables
		// sending outright.
		if (maxUnAckSize <= 0)
			maxUnAckSize = 1;
		this.maxUnAckSize = maxUnAckSize;
	}

	/**
	 * Returns {@link #remoteRouter}.
	 * 
	 * @return Returns the remoteRouter.
	 */
	public String getRemoteRouter() {
		return remoteRouter;
	}

	/**
	 * Sets {@link #remoteRouter}.
	 * 
	 * @param remoteRouter
	 *            The remoteRouter to set.
	 */
	public void setRemoteRouter(String remoteRouter) {
		this.remoteRouter = remoteRouter;
	}

	/**
	 * Returns {@link #remoteDest}.
	 * 
	 * @return Returns the remoteDest.
	 */
	public String getRemoteDest() {
		return remoteDest;
	}

	/**
	 * Sets {@link #remoteDest}.
	 * 
	 * @param remoteDest
	 *            The remoteDest to set.
	 */
	public void setRemoteDest(String remoteDest) {
		this.remoteDest = remoteDest;
	}

	/**
	 * Returns {@link #bindingLinker}.
	 * 
	 * @return Returns the bindingLinker.
	 */
	public String getBindingLinker() {
		return bindingLinker;
	}

	/**
	 * Sets {@link #bindingLinker}.
	 * 
	 * @param bindingLinker
	 *            The bindingLinker to set.
	 */
	public void setBindingLinker(String bindingLinker) {
		this.bindingLinker = bindingLinker;
	}

	/**
	 * Returns the destination type held by {@link #destTypeWrapper}.
	 * 
	 * @return Returns the destType.
	 */
	public DestType getDestType() {
		return destTypeWrapper.getDestType();
	}

	/**
	 * Sets the destination type held by {@link #destTypeWrapper}.
	 * 
	 * @param destType
	 *            The destType to set.
	 */
	public void setDestType(DestType destType) {
		this.destTypeWrapper.setDestType(destType);
	}

	/**
	 * Returns {@link #twoPhaseTransfer}.
	 * 
	 * @return Returns the twoPhaseTransfer.
	 */
	public boolean isTwoPhaseTransfer() {
		return twoPhaseTransfer;
	}

	/**
	 * Sets {@link #twoPhaseTransfer}.
	 * 
	 * @param twoPhaseTransfer
	 *            The twoPhaseTransfer to set.
	 */
	public void setTwoPhaseTransfer(boolean twoPhaseTransfer) {
		this.twoPhaseTransfer = twoPhaseTransfer;
	}

	/**
	 * Returns {@link #transportPriority}.
	 * 
	 * @return Returns the transportPriority.
	 */
	public int getTransportPriority() {
		return transportPriority;
	}

	/**
	 * Sets {@link #transportPriority}.
	 * 
	 * @param transportPriority
	 *            The transportPriority to set.
	 */
	public void setTransportPriority(int transportPriority) {
		// Out-of-range values fall back to the default 5 instead of the nearest bound, so 11
		// becomes 5, not 10; the accepted range is 0 to 10 inclusive.
		if (transportPriority < 0 || transportPriority > 10)
			transportPriority = DEF_TRANSPORT_PRIORITY;
		this.transportPriority = transportPriority;
	}

	/** {@inheritDoc} */
	@Override
	public QueueType getQueueType() {
		return QueueType.Remote;
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws Exception {
		super.validate();
		// Runs after the inherited checks, so base-class errors are reported before these three
		// required remote fields.
		Validater.validateNotEmpty(remoteRouter, "Remote router");
		Validater.validateNotEmpty(remoteDest, "Remote destination");
		Validater.validateNotEmpty(bindingLinker, "Binding Linker");
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Object> toAttributeList() {
		// TransportPriority is not added here, so it does not appear in the attribute list even
		// though mergeToMe copies it.
		Map<String, Object> map = super.toAttributeList();
		map.put("RemoteRouter", remoteRouter);
		map.put("RemoteDest", remoteDest);
		map.put("BindingLinker", bindingLinker);
		map.put("DestType", getDestType());
		map.put("TwoPhaseTransfer", twoPhaseTransfer);
		map.put("MaxUnAckCount", maxUnAckCount);
		map.put("MaxUnAckSize", maxUnAckSize);
		return map;
	}

	/** {@inheritDoc} */
	@Override
	public void mergeToMe(BaseConfig newConf) throws IllegalArgumentException {
		// Merging is allowed only between remote queue configs with an equal name; getName() must
		// be non-null on this instance or this throws NullPointerException.
		if (newConf instanceof RemoteQueueConfig
				&& this.getName().equals(newConf.getName())) {
			super.mergeToMe(newConf);
			RemoteQueueConfig nrqc = (RemoteQueueConfig) newConf;
			this.bindingLinker = nrqc.bindingLinker;
			// The wrapper object itself is shared with newConf afterwards, so a later setDestType
			// on either config changes both.
			this.destTypeWrapper = nrqc.destTypeWrapper;
			this.maxUnAckCount = nrqc.maxUnAckCount;
			this.maxUnAckSize = nrqc.maxUnAckSize;
			this.remoteDest = nrqc.remoteDest;
			this.remoteRouter = nrqc.remoteRouter;
			this.transportPriority = nrqc.transportPriority;
			this.twoPhaseTransfer = nrqc.twoPhaseTransfer;
		} else {
			// Reached also when newConf is null, in which case building this message throws
			// NullPointerException instead.
			throw new IllegalArgumentException("Illegal type or name,expected type is "
					+ this.getClass().getSimpleName()
					+ " and actual is "
					+ newConf.getClass().getSimpleName()
					+ ",expected name is "
					+ this.getName() + " and actual is " + newConf.getName() + ".");
		}
	}
	
}
