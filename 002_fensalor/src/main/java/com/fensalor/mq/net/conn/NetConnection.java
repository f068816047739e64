/*
 * Wraps a channel connection for one linker and takes its name, remote router, checksum algorithm,
 * ping timeout and toString from the LinkerMBean it was built with. The three constructors that
 * take a stream, a socket or an IBlockConnection all end in the parent's IBlockConnection
 * constructor; the stream and socket ones first wrap their input in a BIOConnection built with
 * _blockCache. The SocketChannel constructor goes straight to the parent. Message dispatchers and
 * accepters attached to the connection are kept in two sets, and each set is guarded by locking on
 * the set itself. The stats getters copy from those sets under the same lock into new lists.
 */
package com.fensalor.mq.net.conn;

import com.fensalor.logging.Logger;
import com.fensalor.mq.net.linker.LinkerMBean;
import com.fensalor.mq.net.stats.MQMessageAccepterStats;
import com.fensalor.mq.net.stats.MQMessageDispatcherStats;
import com.fensalor.mq.net.transfer.MQMessageAccepter;
import com.fensalor.mq.net.transfer.MQMessageDispatcher;
import com.fensalor.mq.remote.BIOConnection;
import com.fensalor.mq.remote.ChannelConnection;
import com.fensalor.mq.remote.IBlockConnection;
import com.fensalor.mq.remote.IChannelAccepter;
import com.fensalor.mq.remote.IChannelProcessor;
import com.fensalor.mq.remote.StreamBIO;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.management.openmbean.CompositeData;

public class NetConnection extends ChannelConnection {
	private static final long serialVersionUID = -2726569523023892989L;
	private static final Logger log = Logger.getLogger("AMQ.Linker.Connection");

	/**
	 * Every reported name and setting comes from this field, so it must not be null: getName,
	 * toString and the other getters dereference it.
	 */
	private final LinkerMBean<?> linker;

	/**
	 * Holds each dispatcher at most once, judged by its own equals and hashCode; all access
	 * synchronizes on this set.
	 */
	private final Set<MQMessageDispatcher> dispatchers = new HashSet<MQMessageDispatcher>();

	private final Set<MQMessageAccepter> acceptors = new HashSet<MQMessageAccepter>();

	public String getCheckSumAlg() {
		return linker.getCheckSumAlg();
	}

	public NetConnection(LinkerMBean<?> linker, StreamBIO bio, boolean sender, IChannelAccepter accepter)
			throws IOException {
		// Wraps the stream in a BIOConnection so the IBlockConnection constructor below finishes
		// the setup.
		this(linker, new BIOConnection(_blockCache, bio, sender), accepter);
	}

	public NetConnection(LinkerMBean<?> linker, Socket sk, boolean sender, IChannelAccepter accepter)
			throws IOException {
		this(linker, new BIOConnection(_blockCache, sk, sender), accepter);
	}

	public NetConnection(LinkerMBean<?> linker, SocketChannel ch, boolean sender, IChannelAccepter accepter)
			throws IOException {
		super(ch, sender, accepter);
		this.linker = linker;
		// This runs after linker is assigned because toString reads linker; logging any earlier
		// would dereference null.
		log.info("Linker connection created." + toString());
	}

	public NetConnection(LinkerMBean<?> linker, IBlockConnection io, IChannelAccepter accepter) throws IOException {
		super(io, accepter);
		this.linker = linker;
		log.info("Linker connection created." + toString());
	}

	public String getName() {
		return linker.getName();
	}

	public void ping() throws Exception {
		// Passes the linker's configured ping timeout, with "ping" as the label.
		ping("ping", linker.getPingTimeout());
	}

	public void abort(Throwable e) {
		// Only the throwable's message reaches close, and that message may be null.
		this.close(e.getMessage());
	}

	public String getRemoteRouter() {
		return linker.getTargetRouter();
	}

	@Override
	protected void finalClose() throws Throwable {
		log.info("Linker Connection closed." + toString());
		// The parent's close logic runs before the processor sets are emptied.
		super.finalClose();
		dispatchers.clear();
		acceptors.clear();
	}

	@Override
	public String toString() {
		return linker.toString();
	}

	/**
	 * Chooses the set by runtime type and tests for dispatcher first, so an object that is both
	 * goes to dispatchers. Any other type throws IllegalArgumentException, and the method returns
	 * false when the processor is already present.
	 */
	public boolean addMQMessageProcesser(IChannelProcessor p) {
		if (p instanceof MQMessageDispatcher) {
			MQMessageDispatcher dispatcher = (MQMessageDispatcher) p;
			synchronized (dispatchers) {
				return dispatchers.add(dispatcher);
			}
		}
		else if (p instanceof MQMessageAccepter) {
			MQMessageAccepter accepter = (MQMessageAccepter) p;
			synchronized (acceptors) {
				return acceptors.add(accepter);
			}
		}
		else {
			throw new IllegalArgumentException("Unsupported processer.");
		}
	}

	/**
	 * Mirrors the add method and returns false when the processor was not registered.
	 */
	public boolean removeMQMessageProcesser(IChannelProcessor p) {
		if (p instanceof MQMessageDispatcher) {
			MQMessageDispatcher dispatcher = (MQMessageDispatcher) p;
			synchronized (dispatchers) {
				return dispatchers.remove(dispatcher);
			}
		}
		else if (p instanceof MQMessageAccepter) {
			MQMessageAccepter accepter = (MQMessageAccepter) p;
			synchronized (acceptors) {
				return acceptors.remove(accepter);
			}
		}
		else {
			throw new IllegalArgumentException("Unsupported processer.");
		}
	}

	/**
	 * Builds the list while holding the dispatchers lock, so a concurrent add or remove cannot
	 * break the iteration; an empty set gives an empty list.
	 */
	public List<CompositeData> getMessageDispatcherCompositeDatas() {
		final List<CompositeData> statDatas = new ArrayList<CompositeData>();
		synchronized (dispatchers) {
			for (MQMessageDispatcher md : dispatchers) {
				statDatas.add(md.getStats().getStatsData());
			}
		}
		return statDatas;
	}

	public List<MQMessageDispatcherStats> getMessageDispatcherStats() {
		List<MQMessageDispatcherStats> stats = new ArrayList<MQMessageDispatcherStats>();
		synchronized (dispatchers) {
			for (MQMessageDispatcher md : dispatchers) {
				stats.add(md.getStats());
			}
		}
		return stats;
	}

	public List<CompositeData> getMessageAccepterCompositeData() {
		final List<CompositeData> statDatas = new ArrayList<CompositeData>();
		synchronized (acceptors) {
			for (MQMessageAccepter ma : acceptors) {
				statDatas.add(ma.getStats().getStatsData());
			}
		}
		return statDatas;
	}

	public List<MQMessageAccepterStats> getMessageAccepterStats() {
		final List<MQMessageAccepterStats> stats = new ArrayList<MQMessageAccepterStats>();
		synchronized (acceptors) {
			for (MQMessageAccepter ma : acceptors) {
				stats.add(ma.getStats());
			}
		}
		return stats;
	}
}
