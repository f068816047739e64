/*
 * File pool that forwards the messages held in its RemoteFilePoolUnit units to configured
 * destinations through background Forwarder tasks. start runs the base start, then launches on the
 * server thread pool as many Forwarder tasks per destination as that destination's forwarder
 * count. stop clears the forwarding flag before stopping the units. Each Forwarder sleeps on
 * forwardLock for its destination's interval, or until start, stop or a new message notifies it.
 * It then sweeps the units, forwarding up to SLICE messages from each before moving on.
 */
package com.fensalor.mq.file.server.pool;

import com.fensalor.mq.config.file.FilePoolForwardDestination;
import com.fensalor.mq.file.server.AlreadyStoppedException;
import com.fensalor.mq.file.server.FileTransportException;
import com.fensalor.mq.file.server.history.HistoryManager;
import com.fensalor.mq.file.server.pool.unit.FilePoolUnit;
import com.fensalor.mq.file.server.pool.unit.RemoteFilePoolUnit;
import com.fensalor.mq.file.server.store.FilePoolUnitStore;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.server.MQServer;
import com.fensalor.util.Utils;

import java.util.Collection;
import java.util.List;

/**
 * 远程文件池内存、文件存储，文件转发、文件访问等信息。
 * 
 */
public class RemoteFilePool extends FilePool {

	// 该文件池转发时消息的优先级。
	private int msgPriority = 4;

	// 该池的文件转发目的地。
	private List<FilePoolForwardDestination> destinations;

	// 是否开启转发
	private volatile boolean forwarding = false;
	
	/**
	 * Monitor for the forwarders' idle wait; notifying it cuts the wait short.
	 */
	private final Object forwardLock = new Object();

	/**
	 * Upper bound on consecutive forwards taken from one unit in a sweep.
	 */
	private static final int SLICE = 32;

	/**
	 * 启动文件池。
	 * 
	 * @exception FileTransportException
	 *                FileTransportException
	 */
	@Override
	public synchronized void start() throws FileTransportException {
		super.start();
		startForwarder();
	}

	/**
	 * 停止文件池中写入和转发操作。
	 * 
	 * @exception FileTransportException
	 *                FileTransportException
	 */
	@Override
	public synchronized void stop() throws FileTransportException {
		stopForwarder();
		super.stop();
	}

	public RemoteFilePool(String name, MQServer server) {
		super(name, server);
		this.destinations = Utils.newList();
	}

	public void setDestinations(List<FilePoolForwardDestination> destinations) {
		this.destinations = destinations;
	}

	public List<FilePoolForwardDestination> getDestinations() {
		return destinations;
	}

	public void addDestination(FilePoolForwardDestination dest) {
		this.destinations.add(dest);
	}

	@Override
	public RemoteFilePoolUnit getUnit(String uuid) {
		FilePoolUnit unit = super.getUnit(uuid);
		return unit == null ? null : (RemoteFilePoolUnit) unit;
	}

	@Override
	public FilePoolUnit createFilePoolUnit(String uuid,
			FilePoolUnitStore fileUnitStore) throws FileTransportException {
		checkState();
		return new RemoteFilePoolUnit(uuid, fileUnitStore, this);
	}

	public int getMsgPriority() {
		return msgPriority;
	}

	public void setMsgPriority(int msgPriority) {
		// Values outside 0 to 9 are ignored, so setMsgPriority(12) keeps the previous priority,
		// which starts at 4.
		if (msgPriority >= 0 && msgPriority <= 9)
			this.msgPriority = msgPriority;
	}

	private void startForwarder() {
		if (!forwarding) {
			forwarding = true;
			for (FilePoolForwardDestination dest : destinations) {
				int forwarderNum = dest.getForwarderNum();
				// Two destinations with forwarder counts 3 and 2 start five tasks, each looping
				// until forwarding is cleared.
				for (int i = 0; i < forwarderNum; i++) {
					server.getThreadPool().run(new Forwarder(dest));
				}
			}
		}
		// Notified even when forwarding is already on, so idle forwarders wake at once.
		synchronized (forwardLock) {
			forwardLock.notifyAll();
		}
	}

	private void stopForwarder() {
		synchronized (forwardLock) {
			if (forwarding) {
				forwarding = false;
			}
			forwardLock.notifyAll();
		}
	}

	private class Forwarder implements Runnable {

		private final FilePoolForwardDestination des;
		private final String key;
		private final int forwardInterval;

		Forwarder(FilePoolForwardDestination destination) {
			this.des = destination;
			this.forwardInterval = des.getForwardInterval();
			this.key = HistoryManager.createPersistenceId(des,
					RemoteFilePool.this.getPoolName());
		}

		@Override
		public void run() {
			while (forwarding) {
				// 上次转发失败应该等待一段时间再继续进行.
				synchronized (forwardLock) {
					if (forwarding) {
						try {
							// An interrupt is swallowed and the loop continues. A forwardInterval
							// of 0 waits until notified.
							forwardLock.wait(forwardInterval);
						} catch (InterruptedException e) {
							// do nothing
						}
					}
				}
				if (!forwarding) {
					break;
				}
				
				while (forwarding) {
					Collection<FilePoolUnit> units = getUnits();
					// count starts at the number of units and drops once for each unit whose
					// forward fails or throws. Sweeps repeat without waiting while any unit
					// finished a full slice: with three units where one forwards 32 messages and
					// the other two fail, count ends at 1 and another sweep follows.
					int count = units.size();
					for (FilePoolUnit unit : units) {
						// A stopped pool ends the sweep, and the check below then leaves the sweep
						// loop.
						if (!getRunningState()) {
							break;
						}
						for (int j = 0; j < SLICE; j++) {
							boolean result = false;
							try {
								result = ((RemoteFilePoolUnit) unit)
										.forwardMessage(key, des);
							} catch (AlreadyStoppedException e) {
								logger.warning(
										"Error occured when forward message to "
												+ key, e);
							} catch (Exception e) {
								logger.error(
										"Error occured when forward message to "
												+ key, e);
							}
							if (!result) {
								count--;
								break;
							}
						}
					}
					if (count == 0 || !getRunningState()) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void insertMessage(WireMessage message)
			throws FileTransportException {
		super.insertMessage(message);
		synchronized (forwardLock) {
			// Wakes idle forwarders so that a new message need not wait out the interval.
			forwardLock.notifyAll();
		}
	}
	
	public int queryDestinationsNum() {
		// Returns 0 if setDestinations was given null.
		return (this.destinations == null ? 0 : destinations.size());
	}
}
