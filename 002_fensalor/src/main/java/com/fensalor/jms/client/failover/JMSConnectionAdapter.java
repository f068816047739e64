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

/**
 * The JMSConnectionAdapter adapters the impls of Connection. It offers the
 * failover capability.
 *
 */
public class JMSConnectionAdapter implements Connection {
	/** The idGenerator. */
	private final static AtomicInteger idGenerator = new AtomicInteger(0);

	/** The unique id for this connection adapter. */
	private final int id = idGenerator.getAndIncrement();

	/** The JMSConnectionFactoryAdapter which created this. */
	private final JMSConnectionFactoryAdapter cfAdapter;

	/** The current connection of non-null. */
	private volatile ConnectionImpl conn;

	/**
	 * The JMSSessionAdapters in this connection. key: id of the
	 * JMSSessionAdapter.
	 */
	private final ConcurrentHashMap<Integer, JMSSessionAdapter> sessions = new ConcurrentHashMap<Integer, JMSSessionAdapter>();

	/** The JMS Client Id set. */
	private String clientId;

	/** The user to create JMS connection. */
	private final String user;
	/** The password to create JMS connection. */
	private final String passwd;

	/** The ExceptionListener. */
	private ExceptionListener excListener;

	/** Is closed. */
	private final AtomicBoolean closed = new AtomicBoolean(false);

	/** The start() to invoke. */
	private volatile boolean toStart = false;

	/** Logger. */
	private static final Logger log = Logger.getLogger(JMSConnectionAdapter.class.getName());

	/** Synchronize lock. */
	private final Object sync = new Object();

	/** The ScheduledExecutorService for this adapter. */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			// Daemon threads so a pending reconnect loop never keeps the JVM alive after the
			// application exits.
			Thread t = new Thread(r, "jms-connector:" + id);
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Called by JMSConnectionFactoryAdapter.
	 *
	 * @param cfAdapter
	 *            the JMSConnectionFactoryAdapter which created this Adapter.
	 * @param user
	 *            the user to create JMS Connection.
	 * @param passwd
	 *            the password to create JMS Connection.
	 */
	JMSConnectionAdapter(JMSConnectionFactoryAdapter cfAdapter, String user, String passwd) {
		this.cfAdapter = cfAdapter;
		this.user = user;
		this.passwd = passwd;

		// Connecting starts at once on the scheduler thread, so the constructor returns before any
		// physical connection exists and conn may still be null.
		scheduler.execute(new Connector());
	}

	JMSConnectionFactoryAdapter getJMSConnectionFactoryAdapter() {
		return cfAdapter;
	}

	int getId() {
		return id;
	}

	/**
	 * Called by JMSException occurs.
	 *
	 * @param e
	 *            the Exception.
	 */
	void onJMSException(Exception e) {
		// Holding sync keeps the Connector from installing a new connection while sessions are
		// being cleared and the old one closed.
		synchronized (sync) {
			// Clear JMSSession in this Connection.
			clearSession();

			try {
				// conn stays set if close throws, so the next reconnect simply overwrites it.
				conn.close();
				conn = null;
			} catch (JMSException e1) {
				log.log(Level.SEVERE, "Failed to close JMSConnection:", e1);
			}
			log.info("JMSConnection disconnect.");

			// A closed adapter never reconnects; otherwise one Connector is queued on the single
			// scheduler thread, so reconnects run one at a time.
			if (!closed.get()) {
				// Start Failover Mode.
				scheduler.execute(new Connector());
			}
		}
	}

	/**
	 * Init JMSSessionAdapter(create JMSSession)
	 */
	private void initSession() {
		synchronized (sync) {
			try {
				// One failing session stops the loop and restarts failover for the whole
				// connection, so every session is rebuilt together on the next connection.
				for (JMSSessionAdapter session : sessions.values()) {
					session.initSession();
				}
			} catch (Exception e) {
				log.log(Level.SEVERE, "Failed to init Session.", e);
				onJMSException(e);
			}
		}
	}

	/**
	 * Clear the JMSSessionAdapter(JMSSession to null)
	 */
	private void clearSession() {
		synchronized (sync) {
			for (JMSSessionAdapter session : sessions.values()) {
				session.clearSession();
			}
		}
	}

	/**
	 * Close JMSSessionAdapter
	 */
	private void closeSession() {
		synchronized (sync) {
			for (JMSSessionAdapter session : sessions.values()) {
				// Each session is closed on its own, so one failure does not leave the others
				// open.
				try {
					session.close();
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error occured when close SessionAdapter:" + session.getId(), e);
				}
			}
		}
	}

	/**
	 * Invoke the JMSSessionAdapter's single()
	 */
	private void singleSession() {
		synchronized (sync) {
			for (JMSSessionAdapter session : sessions.values()) {
				// Wakes threads waiting in send or receive for their physical object to appear.
				session.single();
			}
		}
	}

	/**
	 * Get the current physical ConnectionImpl(if not null).
	 *
	 * @return the ConnectionImpl or null.
	 */
	ConnectionImpl getConnection() {
		return conn;
	}

	/**
	 * remove the related JMSSessionAdapter.
	 */
	void removeJMSSessionAdapterRef(int id) {
		sessions.remove(id);
	}

	/*********************************************************************
	 * Methods of Connection
	 ********************************************************************/
	/**
	 * Start the pysical Connection if present; later connections start too.
	 */
	@Override
	public void start() throws JMSException {
		// The flag is set before reading conn, so a connection installed by the Connector at the
		// same moment is still started in createConnection.
		toStart = true;
		ConnectionImpl c = conn;
		if (null != c) {
			c.start();
		}
	}

	/**
	 * Stop the pysical Connection until start() is invoked.
	 */
	@Override
	public void stop() throws JMSException {
		toStart = false;
		ConnectionImpl c = conn;
		if (null != c) {
			c.stop();
		}
	}

	/**
	 * Close the pysical Connection.
	 */
	@Override
	public void close() throws JMSException {
		synchronized (sync) {
			// Only the first call does the work; later calls return quietly.
			if (closed.compareAndSet(false, true)) {
				// Close the sessions.
				closeSession();
				ConnectionImpl c = conn;
				conn = null;
				if (null != c) {
					c.close();
				}
				// shutdownNow interrupts a Connector sleeping between attempts so it sees closed
				// and stops.
				scheduler.shutdownNow();
			}
		}
	}

	/**
	 * Create a Session proxy.
	 */
	@Override
	public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
		// A session may be created while disconnected; it gets its physical session later when the
		// Connector calls initSession.
		checkState();

		int ack = ConnectionImpl.checkSessionArgument(transacted, acknowledgeMode);

		JMSSessionAdapter sa = new JMSSessionAdapter(this, transacted, ack);

		synchronized (sync) {
			// Ids come from a counter, so a duplicate means an internal fault and the session is
			// not registered.
			if (sessions.putIfAbsent(sa.getId(), sa) != null) {
				throw new JMSException("Internal Error.dups JMSSessionAdapter id:" + sa.getId());
			}
			if (null != conn) {
				try {
					sa.initSession();
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error occured when init Session:" + sa.getId(), e);
					onJMSException(e);
				}
			}
		}

		return sa;
	}

	@Override
	public String getClientID() throws JMSException {
		return clientId;
	}

	@Override
	public ExceptionListener getExceptionListener() throws JMSException {
		return excListener;
	}

	@Override
	public ConnectionMetaData getMetaData() throws JMSException {
		return new ConnectionMetaDataImpl();
	}

	@Override
	public void setClientID(String clientID) throws JMSException {
		this.clientId = clientID;
	}

	@Override
	public void setExceptionListener(ExceptionListener arg0) throws JMSException {
		this.excListener = arg0;
	}

	/*
	 * Not supported.
	 */
	@Override
	public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new UnsupportedOperationException();
	}

	/*
	 * Not supported.
	 */
	@Override
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		ConnectionImpl c = conn;
		String str = "JMSConnectionAdapter[id=" + id + "] taget=";
		if (null == c) {
			str += "unconneted";
		} else {
			str += c.toString();
		}
		return str;
	}

	/*********************************************************************
	 * Inner methods.
	 ********************************************************************/
	/**
	 * Check the JMSConnection state.
	 */
	private void checkState() throws JMSException {
		if (closed.get()) {
			throw new javax.jms.IllegalStateException("Connection is closed.");
		}
	}

	/**
	 * Create the physical Connection.
	 */
	private ConnectionImpl createConnection(ConnectionFactoryImpl cfImpl) throws Exception {
		ConnectionImpl c = (ConnectionImpl) cfImpl.createConnection(user, passwd);
		try {
			// Client id and listener are reapplied to every new physical connection, so settings
			// made before a failover carry over.
			if (!StringUtils.isEmpty(clientId)) {
				c.setClientID(clientId);
			}
			// Set ExceptionListener
			c.setExceptionListener(new ExceptionListener() {
				@Override
				public void onException(JMSException e) {
					// Invoke the internal ExceptionListener.
					onJMSException(e);

					// Then invoke the application ExceptionListener.
					if (null != excListener) {
						excListener.onException(e);
					}
				}
			});

			// Start or stop follows the last start() or stop() call on this adapter.
			if (toStart) {
				// startup the connection.
				c.start();
			} else {
				// stop the connection.
				c.stop();
			}
			return c;
		} catch (Exception e) {
			// Close the Connection.
			try {
				// A half set up connection is closed before the error is passed on, so failed
				// attempts do not leak connections.
				c.close();
			} catch (Exception e1) {
				log.log(Level.SEVERE, "Failed to close connection.", e);
			}
			throw e;
		}
	}

	/**
	 * The Connector is used to load-balance and reconnect. <br>
	 * Tries the connection factories in turn to select the JMS Broker(create JMS
	 * connection). It loops to number of <code>reconnectAttempts</code> in total.
	 * Each failed attempt is followed by a delay time of
	 * <code>reconnectDelay</code>. If loop <code>reconnectAttempts</code> fails,
	 * invoke the ExceptionListener(a JMSException) and then close the
	 * JMSConnection and shutdown the ScheduledExecutorService.<br>
	 * Just return when the Conection is created or the JMSConnection is closed.
	 */
	private final class Connector implements Runnable {
		/** The connection factories to try. */
		private final Map<URI, ConnectionFactoryImpl> cfs;

		/** The reconnect attempts times. */
		private final int attempts;
		/** The reconnect delay milleseconds. */
		private final int delay;

		Connector() {
			cfs = cfAdapter.getConnectionFactoryImpls();

			int d = cfAdapter.getReconnectDelay();
			// Zero or negative delay means retry at once after a failure.
			if (d <= 0) {
				d = 0;
			}
			this.delay = d;

			int a = cfAdapter.getReconnectAttempts();
			// Zero or negative attempts means retry without limit.
			if (a <= 0) {
				a = Integer.MAX_VALUE;
			}
			this.attempts = a;
		}

		@Override
		public void run() {
			int num = 0;
			// With attempts = 3 the loop allows four failures: num goes 1, 2, 3, 4 and the fourth
			// failure ends it.
			while (!closed.get() && (num <= attempts)) {
				// Each pass tries every factory in map order; num counts single failures, not
				// whole passes.
				for (ConnectionFactoryImpl cfImpl : cfs.values()) {
					log.info("Try to create connection by " + cfImpl);

					try {
						ConnectionImpl c = createConnection(cfImpl);
						log.info("Sucess to create connection by " + cfImpl);

						synchronized (sync) {
							// close() may have run while the connection was being made; it is
							// closed instead of installed.
							if (closed.get()) {
								// Try to close
								try {
									c.close();
								} catch (Exception e) {
									log.log(Level.SEVERE, "Failed to close connection.", e);
								}
							} else {
								conn = c;

								// Init the sessions.
								initSession();
							}
						}

						// Invoke the single() for the JMSSessionAdapter(Inner
						// Sync in cascade).
						singleSession();
						return;
					} catch (Exception e) {
						num++;
						log.log(Level.SEVERE, "Failed to create connection by " + cfImpl, e);

						if (num > attempts) {
							// Calls the ExceptionListener and then close the
							// JMSConnection.
							ExceptionListener listener = excListener;
							if (listener != null) {
								// The application learns the reconnect failed before the adapter
								// closes itself.
								listener.onException(new JMSException("Reconnect failed:" + attempts));
							}

							try {
								// Close the JMSConnectionAdapter.
								JMSConnectionAdapter.this.close();
							} catch (Exception e1) {
								log.log(Level.SEVERE,
										"Error occured when close ConnectionAdapter:" + JMSConnectionAdapter.this.id,
										e);
							}
							return;
						}

						// Just sleep a little time.
						try {
							Thread.sleep(delay);
						} catch (InterruptedException ie) {
						}
					}
				}
			}
		}
	}
}
