/*
 * Builds failover connections from a composite URI. The constructor parses the URI and its
 * reconnectAttempts, reconnectDelay and sendTimeout parameters. On first use, one
 * ConnectionFactoryImpl is created per component URI, and each JMSConnectionAdapter copies that
 * map to drive its reconnect attempts.
 */
package com.fensalor.jms.client.failover;

import com.fensalor.jms.client.BaseConnectionFactoryImpl;
import com.fensalor.jms.client.ConnectionFactoryImpl;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.mq.util.URISupport;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.TopicConnection;

public class JMSConnectionFactoryAdapter extends BaseConnectionFactoryImpl {
	public static final String PARAMETER_RECONNECT_ATTEMPTS = "reconnectAttempts";
	public static final String PARAMETER_RECONNECT_DELAY = "reconnectDelay";
	public static final String PARAMETER_SEND_TIMEOUT = "sendTimeout";
	
	public static final int DEF_RECONNECT_ATTEMPTS = 0;// 重连次数：0(不限次数)。
	public static final int DEF_RECONNECT_DELAY = 5 * 1000;
	public static final int DEF_SEND_TIMEOUT = -1;
	
	private static final long serialVersionUID = -5703873768689803303L;
	
	private String uri;
	private int reconnectAttempts = DEF_RECONNECT_ATTEMPTS;
	private int reconnectDelay = DEF_RECONNECT_DELAY;// 单位：毫秒。
	private int sendTimeout = DEF_SEND_TIMEOUT;
	private final URISupport.CompositeData uriData;
	/**
	 * Keyed by component URI; filled by initConnectionFactoryImpl while holding this map's own
	 * monitor.
	 */
	private final Map<URI, ConnectionFactoryImpl> singelCfs = new HashMap<URI, ConnectionFactoryImpl>();

	public JMSConnectionFactoryAdapter(final String uri) throws Exception {
		this.uri = uri;
		// A malformed URI makes the constructor throw before any parameter is read.
		this.uriData = URISupport.parseComposite(new URI(uri));
		
		// Each parameter overrides its default only when present and non-empty; a non-numeric
		// value makes Integer.parseInt throw NumberFormatException from the constructor.
		final Map parameters = uriData.getParameters();
		final String reconnectAttempts = (String) parameters
				.get(PARAMETER_RECONNECT_ATTEMPTS);
		if (!StringUtils.isEmpty(reconnectAttempts)) {
			this.reconnectAttempts = Integer.parseInt(reconnectAttempts);
		}

		final String reconnectDelay = (String) parameters
				.get(PARAMETER_RECONNECT_DELAY);
		if (!StringUtils.isEmpty(reconnectDelay)) {
			this.reconnectDelay = Integer.parseInt(reconnectDelay);
		}
		
		final String sendTimeout = (String) parameters.get(PARAMETER_SEND_TIMEOUT);
		if (!StringUtils.isEmpty(sendTimeout)) {
			this.sendTimeout = Integer.parseInt(sendTimeout);
		}
	}

	/**
	 * Lazy: the map is filled only while it is empty, so later calls return at once. Any failure
	 * while building a component's factory is wrapped as a JMSException.
	 */
	private void initConnectionFactoryImpl() throws JMSException {
		synchronized (singelCfs) {
			if (singelCfs.size() == 0) {
				try {
					for (final URI u : uriData.getComponents()) {
						singelCfs.put(u, createConnectionFactoryImpl(u));
					}
				} catch (final Exception excp) {
					throw JMSExceptionConverter.createJMSExecption(
							"Failed to parse uri", excp);
				}
			}
		}
	}
	
	ConnectionFactoryImpl getConnectionFactoryImpl(final URI uri) {
		return singelCfs.get(uri);
	}

	/**
	 * Returns a copy, so a Connector iterating it is not affected by later changes to the map.
	 */
	Map<URI, ConnectionFactoryImpl> getConnectionFactoryImpls() {
		return new HashMap<URI, ConnectionFactoryImpl>(singelCfs);
	}

	public Connection createConnection() throws JMSException {
		initConnectionFactoryImpl();
		return createConnection(userName, password);
	}

	/**
	 * The adapter is returned before any broker is reached; its constructor starts connecting in
	 * the background.
	 */
	public Connection createConnection(final String userName, final String password) throws JMSException {
		initConnectionFactoryImpl();
		return new JMSConnectionAdapter(this, userName, password);
	}

	public TopicConnection createTopicConnection() throws JMSException {
		initConnectionFactoryImpl();
		return null;
	}

	public TopicConnection createTopicConnection(final String userName, final String password)
			throws JMSException {
		initConnectionFactoryImpl();
		return null;
	}

	public QueueConnection createQueueConnection() throws JMSException {
		initConnectionFactoryImpl();
		return null;
	}

	public QueueConnection createQueueConnection(final String userName, final String password)
			throws JMSException {
		initConnectionFactoryImpl();
		return null;
	}
	
	public int getSendTimeout() {
		return sendTimeout;
	}

	public void setSendTimeout(final int sendTimeout) {
		this.sendTimeout = sendTimeout;
	}

	public int getReconnectAttempts() {
		return reconnectAttempts;
	}

	public void setReconnectAttempts(final int reconnectAttempts) {
		this.reconnectAttempts = reconnectAttempts;
	}

	public int getReconnectDelay() {
		return reconnectDelay;
	}

	/**
	 * Each Connector reads attempts and delay when it is created, so a new value applies from the
	 * next reconnect cycle, not to one already running.
	 */
	public void setReconnectDelay(final int reconnectDelay) {
		this.reconnectDelay = reconnectDelay;
	}

	URISupport.CompositeData getUriData() {
		return uriData;
	}

	public String getUri() {
		return uri;
	}
	
	/**
	 * Only the stored string changes; uriData and the factory map keep what the constructor
	 * parsed.
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	/**
	 * Prints the host and port of the first component parsed from a sample failover URI, showing
	 * how parseComposite splits it.
	 */
	public static void main(final String[] args) throws Exception {
		final URI uri = new URI("failover:(tcp://localhost:61616,tcp://remotehost:61616)");
		final URISupport.CompositeData uriData = URISupport.parseComposite(uri);
		final URI[] uris = uriData.getComponents();
		System.out.println(uris[0].getHost());
		System.out.println(uris[0].getPort());
	}
}
