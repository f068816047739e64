/*
 * Presents one JMS Connection that survives broker loss by swapping the real ConnectionImpl
 * underneath. A single daemon thread runs Connector tasks that try each configured factory until
 * one connects, then store the connection and rebuild every registered session adapter on it. When
 * the underlying connection reports an error, onJMSException aborts it, clears the sessions and
 * queues a new Connector. The sync monitor guards conn, the walks over the session map and close,
 * while the start/stop state and the user's exception listener are remembered so each new
 * connection is set up the same way.
 */
package com.fensalor.jms.client.failover;

import com.fensalor.jms.client.ConnectionFactoryImpl;
import com.fensalor.jms.client.ConnectionImpl;
import com.fensalor.jms.client.ConnectionMetaDataImpl;
import com.fensalor.mq.util.StringUtils;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

public class JMSConnectionAdapter implements Connection {
	private static final AtomicInteger idGenerator = new AtomicInteger(0);
	private final int id;
	private final JMSConnectionFactoryAdapter cfAdapter;
	/**
	 * Null while disconnected; volatile so start, stop and getConnection read the latest value
	 * without taking sync.
	 */
	private volatile ConnectionImpl conn;
	private final ConcurrentHashMap<Integer, JMSSessionAdapter> sessions;
	private String clientId;
	private final String user;
	private final String passwd;
	private ExceptionListener excListener;
	private final AtomicBoolean closed;
	/**
	 * Remembers the last start or stop call so that a connection created by a later reconnect is
	 * put in the same state.
	 */
	private volatile boolean toStart = false;
	private final static Logger log = Logger
			.getLogger(JMSConnectionAdapter.class.getName());
	private final Object sync;
	private final ScheduledExecutorService scheduler;

	JMSConnectionAdapter(JMSConnectionFactoryAdapter cfAdapter,
			final String user, final String passwd) {
		this.id = idGenerator.getAndIncrement();
		this.cfAdapter = cfAdapter;
		this.sessions = new ConcurrentHashMap<Integer, JMSSessionAdapter>();
		this.closed = new AtomicBoolean(false);
		this.user = user;
		this.passwd = passwd;
		this.sync = new Object();
		// With one thread, Connector tasks run one after another, so a reconnect queued from
		// onJMSException waits until any running attempt returns.
		this.scheduler = Executors.newScheduledThreadPool(1,
				new ThreadFactory() {
					public Thread newThread(final Runnable runnable) {
						final Thread thread = new Thread(runnable,
								"jms-connector:" + id);
						thread.setDaemon(true);
						return thread;
					}
				});
		// Connecting starts in the background, so the constructor returns before any broker is
		// reached and conn may still be null.
		scheduler.execute(new Connector());
	}

	JMSConnectionFactoryAdapter getJMSConnectionFactoryAdapter() {
		return cfAdapter;
	}

	int getId() {
		return id;
	}

	/**
	 * 与服务端连接出现异常，关闭并重连。
	 */
	void onJMSException(final Exception excp) {
		synchronized (sync) {
			// Aborted (not closed) before its sessions are cleared, so neither sends a request that a
			// lost broker never answers.
			final ConnectionImpl conn = this.conn;
			this.conn = null;
			if (conn != null) {
				conn.abort(excp);// 清理掉原来的连接。
			}
			// 连接断开。
			clearSession();

			log.info("JMSConnection disconnect.");

			// 如果当前连接还未关闭，重新连接。
			if (!closed.get()) {
				// Not rescheduled once closed, which stops the reconnect cycle after close.
				scheduler.execute(new Connector());
			}
		}
	}

	/**
	 * Called with conn already set; if any session fails to build, the whole connection is treated
	 * as lost and a new reconnect is queued.
	 */
	private void initSession() {
		synchronized (sync) {
			try {
				for (final JMSSessionAdapter sessionAdapter : sessions.values()) {
					sessionAdapter.initSession();
				}
			} catch (final Exception excp) {
				log.log(Level.SEVERE, "Failed to init Session.", excp);
				onJMSException(excp);
			}
		}
	}

	private void clearSession() {
		synchronized (sync) {
			for (final JMSSessionAdapter sessionAdapter : sessions.values()) {
				sessionAdapter.clearSession();
			}
		}
	}

	private void closeSession() {
		synchronized (sync) {
			for (final JMSSessionAdapter sessionAdapter : sessions.values()) {
				try {
					sessionAdapter.close();
				} catch (final Exception excp) {
					log.log(Level.SEVERE,
							"Error occured when close SessionAdapter:"
									+ sessionAdapter.getId(), excp);
				}
			}
		}
	}

	/**
	 * Calls single on each session adapter after a reconnect so any threads waiting on them can
	 * check again for the new connection.
	 */
	private void singleSession() {
		synchronized (sync) {
			for (final JMSSessionAdapter sessionAdapter : sessions.values()) {
				sessionAdapter.single();
			}
		}
	}

	ConnectionImpl getConnection() {
		return conn;
	}

	void removeJMSSessionAdapterRef(final int id) {
		sessions.remove(id);
	}

	/**
	 * The flag is set first so a connection still being created picks it up when createConnection
	 * checks toStart.
	 */
	public void start() throws JMSException {
		toStart = true;
		final ConnectionImpl conn = this.conn;
		if (conn != null) {
			conn.start();
		}
	}

	public void stop() throws JMSException {
		toStart = false;
		final ConnectionImpl conn = this.conn;
		if (conn != null) {
			conn.stop();
		}
	}

	/**
	 * compareAndSet lets only the first call do the work; shutdownNow interrupts a Connector
	 * sleeping between attempts, and the closed flag then ends its loop.
	 */
	public void close() throws JMSException {
		synchronized (sync) {
			if (closed.compareAndSet(false, true)) {
				closeSession();
				final ConnectionImpl conn = this.conn;
				this.conn = null;
				if (conn != null) {
					conn.close();
				}
				scheduler.shutdownNow();
			}
		}
	}

	public Session createSession(final boolean transacted, final int acknowledgeMode)
			throws JMSException {
		checkState();

		final int ack = ConnectionImpl.checkSessionArgument(transacted,
				acknowledgeMode);

		final JMSSessionAdapter session = new JMSSessionAdapter(this,
				transacted, ack);

		synchronized (sync) {
			// Registering under sync means a Connector that finishes later will include this
			// session when it calls initSession.
			if (sessions.putIfAbsent(session.getId(), session) != null) {
				throw new JMSException(
						"Internal Error.dups JMSSessionAdapter id:"
								+ session.getId());
			}

			// With no connection yet, the session is left empty and is built by initSession once a
			// Connector succeeds.
			if (conn != null) {
				try {
					session.initSession();
				} catch (final Exception excp) {
					log.log(Level.SEVERE, "Error occured when init Session:"
							+ session.getId(), excp);
					onJMSException(excp);
				}
			}
		}

		return session;
	}

	public String getClientID() throws JMSException {
		return clientId;
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		return excListener;
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		return new ConnectionMetaDataImpl();
	}

	public void setClientID(final String clientId) throws JMSException {
		this.clientId = clientId;
	}

	public void setExceptionListener(final ExceptionListener excListener)
			throws JMSException {
		this.excListener = excListener;
	}

	public ConnectionConsumer createConnectionConsumer(final Destination destination,
			final String messageSelector, final ServerSessionPool sessionPool,
			final int maxMessages) throws JMSException {
		throw new UnsupportedOperationException();
	}

	public ConnectionConsumer createDurableConnectionConsumer(
			final Topic topic, final String subscriptionName,
			final String messageSelector, final ServerSessionPool sessionPool,
			final int maxMessages) throws JMSException {
		throw new UnsupportedOperationException();
	}

	public String toString() {
		final ConnectionImpl conn = this.conn;
		final String str = "JMSConnectionAdapter[id=" + id + "] taget=";
		final String ret;
		if (conn == null) {
			ret = str + "unconneted";
		} else {
			ret = str + conn.toString();
		}

		return ret;
	}

	private void checkState() throws JMSException {
		if (closed.get()) {
			throw new javax.jms.IllegalStateException("Connection is closed.");
		}
	}

	private ConnectionImpl createConnection(
			final ConnectionFactoryImpl cfImpl) throws Exception {
		final ConnectionImpl conn = (ConnectionImpl) cfImpl.createConnection(
				user, passwd);

		try {
			if (!StringUtils.isEmpty(clientId)) {
				conn.setClientID(clientId);
			}

			// Every error is also forwarded to the user's listener, whether or not it triggered a
			// reconnect.
			conn.setExceptionListener(new ExceptionListener() {
				public void onException(final JMSException exp) {
					// 出现异常，重连。A late error of a connection already replaced is not one.
					if (JMSConnectionAdapter.this.conn == conn) {
						onJMSException(exp);
					}
					if (excListener != null) {
						excListener.onException(exp);
					}
				}
			});

			// Applies the remembered start state before the connection is published in conn.
			if (toStart) {
				conn.start();
			} else {
				conn.stop();
			}

			return conn;
		} catch (final Exception excp) {
			// On any failure during setup, the half-made connection is closed and the error
			// rethrown, so the Connector counts it as one failed attempt.
			try {
				conn.close();
			} catch (final Exception exp) {
				log.log(Level.SEVERE, "Failed to close connection.", excp);
			}

			throw excp;
		}
	}

	/**
	 * Runs on the scheduler thread and loops over the factories until one connects, the adapter
	 * closes or the attempts are used up.
	 */
	private final class Connector implements Runnable {
		private final Map<URI, ConnectionFactoryImpl> cfs;
		private final int attempts;
		private final int delay;

		Connector() {
			// A copy of the factory map, taken when the task is created; HashMap iteration order,
			// not the order of the URIs, decides which broker is tried first.
			this.cfs = JMSConnectionAdapter.this.cfAdapter
					.getConnectionFactoryImpls();

			// A delay of zero or less means no sleep; an attempts value of zero or less becomes
			// Integer.MAX_VALUE, so 0 attempts means retry without limit.
			final int delay = cfAdapter.getReconnectDelay();
			this.delay = delay <= 0 ? 0 : delay;

			final int attempts = cfAdapter.getReconnectAttempts();
			this.attempts = attempts <= 0 ? Integer.MAX_VALUE : attempts;
		}

		public void run() {
			int count = 0;// 连接次数。

			// count grows by one per failed factory, not per round. With attempts 3 and two
			// factories: A fails (1), B fails (2), A fails (3), B fails (4 > 3), and then the
			// listener is told and the adapter closes itself.
			while (!closed.get() && count <= attempts) {
				for (final ConnectionFactoryImpl cfImpl : cfs.values()) {
					log.info("Try to create connection by " + cfImpl);
					try {
						final ConnectionImpl connection = createConnection(cfImpl);
						log.info("Sucess to create connection by " + cfImpl);

						// 连接成功。
						synchronized (sync) {
							// 如果在创建连接的过程中，用户已经关闭了Connection，关闭刚创建的Connection。
							if (closed.get()) {
								try {
									connection.close();
								} catch (final Exception exp) {
									log.log(Level.SEVERE,
											"Failed to close connection.", exp);
								}
							} else {
								// The closed check and this assignment share sync with close, so
								// either close sees and closes this connection or this branch sees
								// closed and closes it here.
								conn = connection;
								initSession();
							}
						}

						// Done outside sync after the new connection and sessions are in place, so
						// woken threads find them.
						singleSession();

						return;// 重连成功，退出!
					} catch (final Exception excp) {
						count++;
						log.log(Level.SEVERE, "Failed to create connection by "
								+ cfImpl, excp);

						if (count > attempts) {
							// The listener is read once so the null check and the call use the
							// same value.
							final ExceptionListener excListener = JMSConnectionAdapter.this.excListener;
							if (excListener != null) {
								excListener.onException(new JMSException(
										"Reconnect failed:" + attempts));
							}

							try {
								JMSConnectionAdapter.this.close();
							} catch (final Exception exp) {
								log.log(Level.SEVERE,
										"Error occured when close ConnectionAdapter:"
												+ id, excp);
							}
							return;// 重连次数太多，不再重新连接。
						} else {
							try {
								// The sleep follows every failure, including before the next
								// factory in the same round; an interrupt from shutdownNow just
								// cuts it short.
								Thread.sleep(delay);
							} catch (final InterruptedException exp) {
							}
							continue;
						}
					}
				}
			}
		}
	}
}
