/*
 * Holds what every router linker shares. initService fetches the server, its transfer queue
 * manager and the Muxer. createNetConnection needs both that step and startService: it passes
 * transferQMgr on and, when MaxSndRate is set, hands the timer that startService creates to the
 * socket wrapper. Subclasses decide in scheduleLink when to connect, then run initSocket and
 * createNetConnection, which publishes the result in netConn. Each other reader copies netConn
 * into a local first, so a connection replaced on another thread is never read twice. Getters read
 * through to the config, and each setter writes it only on a real change, raising isModified and
 * sending an attribute-change notification.
 */
package com.fensalor.mq.net.linker;

import com.fensalor.mq.config.linker.LinkerConfig;
import com.fensalor.mq.config.linker.LinkerType;
import com.fensalor.mq.manager.MQRemovableObject;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.net.LinkerManager;
import com.fensalor.mq.net.conn.NetConnection;
import com.fensalor.mq.net.conn.NetConnectionProvider;
import com.fensalor.mq.net.conn.NetConnectionProviderImpl;
import com.fensalor.mq.net.link.ILink;
import com.fensalor.mq.net.link.impl.SocketDelegate;
import com.fensalor.mq.net.link.impl.SocketLinkImpl;
import com.fensalor.mq.net.stats.MQMessageAccepterStats;
import com.fensalor.mq.net.stats.MQMessageDispatcherStats;
import com.fensalor.mq.net.transfer.TransferQueueManager;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.net.Muxer;

import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.openmbean.CompositeData;

/**
 * One end of a link between two routers. While running, scheduleLink is called every retry
 * interval; the link itself is one NetConnection, made from a socket after the handshake and handed
 * to the TransferQueueManager. Attribute setters keep the config and notify, so that LinkerManager
 * saves config/mq_linker.xml.
 */
public abstract class Linker<T extends LinkerConfig> extends MQRemovableObject implements LinkerMBean<T> {
	/**
	 * The same instance the constructor received; setters change it in place, so anyone holding
	 * this config object sees the new values.
	 */
	protected final T config;
	/**
	 * Raised by every setter that changes a value; nothing in this class lowers it. It is volatile
	 * so a reader on another thread sees it.
	 */
	protected volatile boolean isModified;
	/**
	 * May be replaced while management calls read it, so each reader copies it into a local before
	 * the null and closed checks.
	 */
	protected volatile NetConnection netConn;
	protected MQServer server;
	protected TransferQueueManager transferQMgr;
	protected Muxer muxer;

	/**
	 * One provider per linker; only createNetConnection uses it.
	 */
	private final NetConnectionProvider connProvider = new NetConnectionProviderImpl();
	// one scheduler thread per running linker; it also serves the send-rate control
	private ScheduledExecutorService timer;

	protected Linker(T config) {
		// The MBean identity is built from the Linker type, the config's linker type and its name,
		// so the config must not be null.
		super(MQType.Linker.toString(), config.getLinkerType().toString(), config.getName());
		this.config = config;
	}

	public T getConfig() {
		return config;
	}

	public LinkerType getLinkerType() {
		return config.getLinkerType();
	}

	/**
	 * Called on each pass of the scheduler while the linker runs.
	 */
	protected abstract void scheduleLink();

	protected void initService() throws Exception {
		// Must run before startService and any connection, since createNetConnection passes
		// transferQMgr on and getRouterName reads server.
		server = MQServer.getInstance();
		transferQMgr = server.getTransferQueueManager();
		muxer = Muxer.getMuxer();
	}

	protected void startService() throws Exception {
		timer = Executors.newScheduledThreadPool(1);
		// A fixed delay, not a fixed rate: the next pass starts RetryInterval ms after the last
		// scheduleLink returns, so a slow connect never stacks passes. The first pass runs at
		// once. The interval is read only here, so a change applies from the next startService. A
		// delay of 0 or less makes scheduleWithFixedDelay throw IllegalArgumentException.
		timer.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				// Throwable is caught because anything escaping run would suppress every later run
				// of a periodic task.
				try {
					scheduleLink();
				} catch (Throwable t) {
					log.error("Failed to schedule link:" + Linker.this, t);
				}
			}
		}, 0, getRetryInterval(), TimeUnit.MILLISECONDS);
	}

	protected void stopService() throws Exception {
		close();
		if (timer != null) {
			// shutdownNow interrupts a pass in progress. Nulling the field makes the next
			// startService build a fresh executor.
			timer.shutdownNow();
			timer = null;
		}
	}

	/**
	 * Stops the linker, drops it from LinkerManager and removes its config, which also unregisters
	 * its MBean.
	 */
	protected void removeService() throws Exception {
		// stop runs first, so the scheduler and the connection are gone before LinkerManager
		// forgets the linker and drops its config.
		stop();
		LinkerManager mgr = LinkerManager.getInstance();
		mgr.removeLinkerReference(getName());
		mgr.removeLinkerConfig(config);
	}

	/**
	 * Pings the current connection. A connection that does not answer is aborted.
	 *
	 * @return true if the linker has an open connection that answers
	 */
	protected boolean refleshState() {
		NetConnection conn = netConn;
		if (conn == null || conn.isClosed()) {
			return false;
		}
		try {
			// A ping that throws ends in abort with the failure as cause, and the caller gets
			// false rather than the exception.
			conn.ping();
			return true;
		} catch (Throwable e) {
			log.debug("Ping failed:" + this, e);
			conn.abort(e);
			return false;
		}
	}

	/**
	 * Applies this linker's socket options to an accepted socket.
	 */
	protected void initSocket(Socket socket) throws SocketException {
		// With the standard Socket rules, a timeout of 0 means reads block without limit.
		socket.setSoTimeout(getSoTimeout());
		socket.setTcpNoDelay(isTcpNoDelay());
		socket.setKeepAlive(isKeepAlive());
		// A value of 0 or more enables linger for that many seconds, and 0 resets the connection
		// on close. A negative value leaves the platform default.
		if (getSoLinger() >= 0) {
			socket.setSoLinger(true, getSoLinger());
		}
		// Only positive sizes are applied, since Socket rejects 0 or less. Otherwise the system
		// default stays.
		if (getRcvBufferSize() > 0) {
			socket.setReceiveBufferSize(getRcvBufferSize());
		}
		if (getSndBufferSize() > 0) {
			socket.setSendBufferSize(getSndBufferSize());
		}
	}

	/**
	 * Does the handshake on the socket and makes it this linker's connection. The socket's output is
	 * throttled when MaxSndRate is set.
	 *
	 * @param nio use the socket's channel, if it has one
	 */
	protected void createNetConnection(Socket socket, boolean nio) throws Throwable {
		if (getMaxSndRate() > 0) {
			// The wrapper goes in before SocketLinkImpl is built, so the handshake and all later
			// writes pass through it. It shares the linker's timer, so startService must have run.
			socket = new SocketDelegate(socket, getMaxSndRate(), timer);
		}
		ILink link = new SocketLinkImpl(socket, this, log);
		// If open throws, netConn is not assigned and keeps its previous value.
		link.open();
		// The flag tells the provider whether this end accepts. equals is called on the constant,
		// so a null linker type gives false.
		netConn = connProvider.createNetConnection(nio, link, this, LinkerType.LinkAcceptor.equals(getLinkerType()),
				transferQMgr);
	}

	public boolean isOpened() {
		NetConnection conn = netConn;
		return conn != null && !conn.isClosed();
	}

	public void close() {
		NetConnection conn = netConn;
		if (conn != null) {
			conn.close();
		}
	}

	public boolean isKeepAlive() {
		return config.isKeepAlive();
	}

	public String getRouterName() {
		return server.getRouterName();
	}

	public String getTargetLinker() {
		return config.getTargetLinker();
	}

	public void setTargetLinker(String newLinker) {
		String linker = config.getTargetLinker();
		// isModified compares old and new, so setting the current value again sends nothing and
		// leaves the modified flag alone. The same pattern holds for every setter below.
		if (StringUtils.isModified(linker, newLinker)) {
			config.setTargetLinker(newLinker);
			this.isModified = true;
			sendAttributeChangeNotification("TargetLinker", linker, newLinker);
		}
	}

	public String getTargetRouter() {
		return config.getTargetRouter();
	}

	public void setTargetRouter(String newRouter) {
		String router = config.getTargetRouter();
		if (StringUtils.isModified(router, newRouter)) {
			config.setTargetRouter(newRouter);
			this.isModified = true;
			sendAttributeChangeNotification("TargetRouter", router, newRouter);
		}
	}

	public String getPassphrase() {
		return config.getPassphrase();
	}

	public void setPassphrase(String newPassphrase) {
		String passphrase = config.getPassphrase();
		if (StringUtils.isModified(passphrase, newPassphrase)) {
			config.setPassphrase(newPassphrase);
			this.isModified = true;
			sendAttributeChangeNotification("Passphrase", passphrase, newPassphrase);
		}
	}

	/**
	 * The handshake carries this hash, never the passphrase itself.
	 */
	public String getPassphraseHash() throws Exception {
		return StringUtils.md5(getPassphrase());
	}

	public int getSoTimeout() {
		return config.getSoTimeout();
	}

	public void setSoTimeout(int newTimeout) {
		// initSocket reads these socket options from the config on each call, so a change applies
		// to sockets set up afterwards, not to the open one.
		int timeout = config.getSoTimeout();
		if (timeout != newTimeout) {
			config.setSoTimeout(newTimeout);
			this.isModified = true;
			sendAttributeChangeNotification("SoTimeout", timeout, newTimeout);
		}
	}

	public int getSoLinger() {
		return config.getSoLinger();
	}

	public void setSoLinger(int newLinger) {
		int linger = config.getSoLinger();
		if (linger != newLinger) {
			config.setSoLinger(newLinger);
			this.isModified = true;
			sendAttributeChangeNotification("SoLinger", linger, newLinger);
		}
	}

	public boolean isTcpNoDelay() {
		return config.isTcpNoDelay();
	}

	public void setTcpNoDelay(boolean enable) {
		boolean tcpNoDelay = config.isTcpNoDelay();
		if (tcpNoDelay != enable) {
			config.setTcpNoDelay(enable);
			this.isModified = true;
			sendAttributeChangeNotification("TcpNoDelay", tcpNoDelay, enable);
		}
	}

	public int getPingTimeout() {
		return config.getPingTimeout();
	}

	public void setPingTimeout(int ms) {
		int pingTimeout = config.getPingTimeout();
		if (pingTimeout != ms) {
			config.setPingTimeout(ms);
			this.isModified = true;
			sendAttributeChangeNotification("PingTimeout", pingTimeout, ms);
		}
	}

	public long getRetryInterval() {
		return config.getRetryInterval();
	}

	public void setRetryInterval(long newInterval) {
		long interval = config.getRetryInterval();
		// The running scheduler keeps the delay it started with. The new value applies from the
		// next startService.
		if (interval != newInterval) {
			config.setRetryInterval(newInterval);
			this.isModified = true;
			sendAttributeChangeNotification("RetryInterval", interval, newInterval);
		}
	}

	public int getRcvBufferSize() {
		return config.getRcvBufferSize();
	}

	public void setRcvBufferSize(int newSize) {
		int size = config.getRcvBufferSize();
		if (size != newSize) {
			config.setRcvBufferSize(newSize);
			this.isModified = true;
			sendAttributeChangeNotification("RcvBufferSize", size, newSize);
		}
	}

	public int getSndBufferSize() {
		return config.getSndBufferSize();
	}

	public void setSndBufferSize(int newSize) {
		int size = config.getSndBufferSize();
		if (size != newSize) {
			config.setSndBufferSize(newSize);
			this.isModified = true;
			sendAttributeChangeNotification("SndBufferSize", size, newSize);
		}
	}

	public float getPriorityFactor() {
		return config.getPriorityFactor();
	}

	public void setPriorityFactor(float newFactor) {
		float factor = config.getPriorityFactor();
		if (factor != newFactor) {
			config.setPriorityFactor(newFactor);
			this.isModified = true;
			sendAttributeChangeNotification("PriorityFactor", factor, newFactor);
		}
	}

	public int getBlockBandWidth() {
		return config.getBlockBandWidth();
	}

	public void setBlockBandWidth(int newBandWidth) {
		int bandWidth = config.getBlockBandWidth();
		if (bandWidth != newBandWidth) {
			config.setBlockBandWidth(newBandWidth);
			this.isModified = true;
			sendAttributeChangeNotification("BlockBandWidth", bandWidth, newBandWidth);
		}
	}

	public int getMinBlockBandWidth() {
		return config.getMinBlockBandWidth();
	}

	public void setMinBlockBandWidth(int newBandWidth) {
		int bandWidth = config.getMinBlockBandWidth();
		if (bandWidth != newBandWidth) {
			config.setMinBlockBandWidth(newBandWidth);
			this.isModified = true;
			sendAttributeChangeNotification("MinBlockBandWidth", bandWidth, newBandWidth);
		}
	}

	public int getMaxSndRate() {
		return config.getMaxSndRate();
	}

	public void setMaxSndRate(int newRate) {
		// Read only in createNetConnection, so a change affects later connections. A value of 0 or
		// less means no throttling.
		int rate = config.getMaxSndRate();
		if (rate != newRate) {
			config.setMaxSndRate(newRate);
			this.isModified = true;
			sendAttributeChangeNotification("MaxSndRate", rate, newRate);
		}
	}

	public String getCheckSumAlg() {
		return config.getCheckSumAlg();
	}

	public void setCheckSumAlg(String newAlg) {
		String alg = config.getCheckSumAlg();
		if (StringUtils.isModified(alg, newAlg)) {
			config.setCheckSumAlg(newAlg);
			this.isModified = true;
			sendAttributeChangeNotification("CheckSumAlg", alg, newAlg);
		}
	}

	public List<CompositeData> getMessageDispatcherCompositeDatas() {
		// Without a connection a new empty list comes back, never null. The same holds for the
		// three methods below.
		NetConnection conn = netConn;
		return conn == null ? new ArrayList<CompositeData>() : conn.getMessageDispatcherCompositeDatas();
	}

	public List<MQMessageDispatcherStats> getMessageDispatcherStats() {
		NetConnection conn = netConn;
		return conn == null ? new ArrayList<MQMessageDispatcherStats>() : conn.getMessageDispatcherStats();
	}

	public List<CompositeData> getMessageAccepterCompositeDatas() {
		NetConnection conn = netConn;
		return conn == null ? new ArrayList<CompositeData>() : conn.getMessageAccepterCompositeData();
	}

	public List<MQMessageAccepterStats> getMessageAccepterStats() {
		NetConnection conn = netConn;
		return conn == null ? new ArrayList<MQMessageAccepterStats>() : conn.getMessageAccepterStats();
	}

	@Override
	public String toString() {
		// For example, a linker named L1 targeting router R2 and linker L9 prints as L1[R2--L9].
		return String.format("%s[%s--%s]", getName(), getTargetRouter(), getTargetLinker());
	}
}
