package com.fensalor.mq.routing;

import com.fensalor.logging.Level2;
import com.fensalor.mq.manager.MQRemovableObject;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.socket.SocketBuilder;
import com.fensalor.mq.transport.Ping;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.net.MuxSocket;
import com.fensalor.server.Config;
import com.fensalor.service.ServiceIgnoredException;
import com.fensalor.util.NetUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Adapter for implementing connector with routing.<br>
 */
public class RoutingConnector extends MQRemovableObject
 implements RoutingConnectorMBean{

	public static final String PROTOCOL = "amqrouting";
	
	// the local MQServer.
	private MQServer server;
	// the connection to the destination MQServer.
	private RoutingConnection connection = null;
	// the future used to schedule a connect retry.
	private ScheduledFuture<?> retrier = null;
	// the timer to schedule connect retry.
	private ScheduledExecutorService timer = null;
	// whether in blocking state when trying to connect the destination MQServer.
	private volatile boolean isBlocking;
	
	private RoutingConnectorConfig config;
	
	/**
	 * Falls back to an ObjectName built from the type and name when the configuration carries
	 * none.
	 */
	public RoutingConnector(RoutingConnectorConfig rcc){
		super(MQType.RoutingConnector.toString(), rcc.getName());
		this.config = rcc;
		this.objectName = rcc.getObjectName();
		if(objectName == null){
			this.objectName = MBeanUtils.createObjectName(MQType.RoutingConnector, rcc.getName());
		}		
	}
	
	/**
	 * Create a connector.
	 * @param connectorName  The name of the connector.
	 */
	public RoutingConnector(String connectorName) {
		super(MQType.RoutingConnector.toString(), connectorName);
		this.objectName = MBeanUtils.createObjectName(MQType.RoutingConnector, connectorName);
		
		// If no configuration exists for this name, a default one is created and registered with
		// the manager, so later lookups find it.
		RoutingManager rm = RoutingManager.getInstance();
		this.config = rm.getRoutingConnectorConfig(connectorName);
		if(config == null){
			config = new RoutingConnectorConfig(connectorName);
			rm.addRoutingConnectorConfig(config);
		}
	}

	/**
	 * Remove service
	 */
	@Override
	public synchronized void removeService() throws Exception {
		// The MBean is unregistered before stopping, and the manager is told last, once the
		// connection is closed. Removed through RoutingManager, it is already unregistered and
		// out of the container.
		if (this.getMQMicroContainer() != null)
			this.getMQMicroContainer().unregisterMBeanIfPresent(this.getObjectName());
		this.stop();
		RoutingManager rm = RoutingManager.getInstance();
		rm.onRoutingConnectorRemoved(this.name);
	}
	
	/**
	 * Check if use SSL connection
	 * @return true if ssl is enabled
	 */
	public boolean isSSLEnabled() {
		return config.isEnableSSL();
	}
	
	/**
	 * Query the ObjectName of this MBean
	 * @return The working ObjectName of this MBean
	 */
	public ObjectName objectName(){
		if(objectName == null){
			objectName = MBeanUtils.createObjectName(MQType.RoutingConnector, getName());
		}
		return objectName;
	}
	
	/**
	 * Query the ObjectName of this routing connector.
	 * @param server
	 * @param name
	 * @return ObjectName
	 * @throws Exception
	 */
	@Override
	protected ObjectName getObjectName(MBeanServer server, ObjectName name) 
		throws Exception {
		return objectName;
	}
	
    /************************************************************************
     * MANAGEMENT METHODS
     ************************************************************************/    
	
	/**
	 * Property setter - Set SSLEnabled with the given flag
	 */
	public void setSSLEnabled(boolean SSLEnabled){
		boolean old_sslEnable = config.isEnableSSL();
		if(SSLEnabled != old_sslEnable){
			config.setEnableSSL(SSLEnabled);
			sendAttributeChangeNotification("SSLEnabled", old_sslEnable, SSLEnabled);
		}
	}
	
	/**
	 * Get the truststore used to store the trusted certificate entries. 
	 * @return the trust store path
	 */
	public String getTrustStore() {
		return config.getTrustStore();
	}
	
	/**
	 * Set the truststore used to store the trusted certificate entries. 
	 * @param trustStore the trust store path to set
	 */
	public void setTrustStore(String trustStore) {
		String old_trustStore = config.getTrustStore();
		if(StringUtils.isModified(old_trustStore, trustStore)){
			config.setTrustStore(trustStore);
			sendAttributeChangeNotification("TrustStore", old_trustStore, trustStore);
		}
	}	
	
	/**
	 * Returns the password of the truststore.
	 * @return the trustStore password
	 */
	public String getTrustStorePassword() {
		return config.getTrustStorePassword();
	}
	
	/**
	 * Sets the password of the truststore. 
	 * @param trustStorePassword the trustStorePassword to set
	 */
	public void setTrustStorePassword(String trustStorePassword) {
		String old_password = config.getTrustStorePassword();
		if(StringUtils.isModified(old_password, trustStorePassword)){
			config.setTrustStorePassword(trustStorePassword);			
			sendAttributeChangeNotification("TrustStorePassword", old_password, trustStorePassword);
		}
	}
	
	/**
	 * Returns the remote host to connect.
	 * @return the remoteHost
	 */
	public String getRemoteHost() {
		return config.getRemoteHost();
	}

	/**
	 * Sets the remote host to connect.
	 * @param remoteHost the remoteHost to set
	 */
	public void setRemoteHost(String remoteHost) {
		String old_remoteHost = config.getRemoteHost();
		if(StringUtils.isModified(old_remoteHost, remoteHost)){
			config.setRemoteHost(remoteHost);
			sendAttributeChangeNotification("RemoteHost", old_remoteHost, remoteHost);
		}
	}

	/**
	 * Returns the port of the remote server is listening.
	 * @return the remotePort
	 */
	public int getRemotePort() {
		return config.getRemotePort();
	}

	/**
	 * @param remotePort the remotePort to set
	 */
	public void setRemotePort(int remotePort) {
		int old_remotePort  = config.getRemotePort();
		if(old_remotePort != remotePort){
			config.setRemotePort(remotePort);
			sendAttributeChangeNotification("RemotePort", old_remotePort, remotePort);
		}
	}

	/**
	 * Returns the keypassword to authenticate to the destination router.
	 * @return the passphrase
	 */
	public String getPassphrase() {
		return config.getPassphrase();
	}

	/**
	 * @param passphrase the passphrase to set
	 */
	public void setPassphrase(String passphrase) {
		String old_passphrase = config.getPassphrase();
		if(StringUtils.isModified(old_passphrase, passphrase)){
			config.setPassphrase(passphrase);
			sendAttributeChangeNotification("Passphrase", old_passphrase, passphrase);
		}
	}

	/**
	 * time interval in ms between two retry of creating connection. <br>
	 * @return the retryInterval
	 */
	public long getRetryInterval() {
		return config.getRetryInterval();
	}

	/**
	 * @param retryInterval the retryInterval to set
	 */
	public void setRetryInterval(long retryInterval) {
		long old_retryInterval = config.getRetryInterval();
		if(old_retryInterval != retryInterval ){
			config.setRetryInterval(retryInterval);
			sendAttributeChangeNotification("RetryInterval",
					old_retryInterval, retryInterval);
		}
	}

	/**
	 * @return the pingTimeOut
	 */
	public int getPingTimeOut() {
		return config.getPingTimeOut();
	}

	/**
	 * @param newTimeOut the pingTimeOut to set
	 */
	public void setPingTimeOut(int newTimeOut) {
		// Values below 500 ms are raised to 500, so a ping always has at least half a second.
		if (newTimeOut < 500) {
			newTimeOut = 500;
		}
		int oldTimeout = config.getPingTimeOut();
		if (oldTimeout != newTimeOut) {
			config.setPingTimeOut(newTimeOut);
			sendAttributeChangeNotification("PingTimeOut", Integer.class.getName(),
					oldTimeout, newTimeOut);
		}
	}

	public int getRoutingTimeOut() {
		return config.getRoutingTimeOut();
	}

	public void setRoutingTimeOut(int newRoutingTimeOut) {
		// The floor is 1000 ms; this value also bounds both the handshake and the open watchdog.
		if (newRoutingTimeOut < 1000) {
			newRoutingTimeOut = 1000;
		}
		
		int oldRoutingTimeOut = config.getRoutingTimeOut();
		if (oldRoutingTimeOut != newRoutingTimeOut) {
			config.setRoutingTimeOut(newRoutingTimeOut);
			sendAttributeChangeNotification("RoutingTimeOut",
					oldRoutingTimeOut, newRoutingTimeOut);
		}
	}

	public int getLinkingTimeout() {
		return config.getLinkingTimeout();
	}

	public void setLinkingTimeout(int newLinkingTimeout) {
		// The floor is 2000 ms for the TCP connect.
		if (newLinkingTimeout < 2000) {
			newLinkingTimeout = 2000;
		}
		
		int oldLinkingTimeout = config.getLinkingTimeout();
		if (oldLinkingTimeout != newLinkingTimeout) {
			config.setLinkingTimeout(newLinkingTimeout);
			sendAttributeChangeNotification("LinkingTimeout",
					oldLinkingTimeout, newLinkingTimeout);
		}
	}

	public boolean isTcpNoDelay() {
		return config.isTcpNoDelay();
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		boolean old_tcpNoDelay = config.isTcpNoDelay();
		if(old_tcpNoDelay != tcpNoDelay){
			this.config.setTcpNoDelay(tcpNoDelay);
			sendAttributeChangeNotification("TcpNoDelay",
					old_tcpNoDelay, tcpNoDelay);
		}
	}

	public String getDestinationRouterName() {
		if (this.connection == null ) return null;
		return this.connection.getRouterName();
	}
	
	/**
	 * Is the connection active
	 * @return boolean true if the ping is less than timeout; otherwise false.
	 */
	public boolean isConnectionActive() {
		if (connection == null || connection.isClosed()) return false;
		return doubleCheckConnectionActive();
	}
	
	/**
	 * Any failure, including a timeout, aborts the connection and sets it to null. This makes
	 * getConnectionState report NOT_CONNECTED and makes the next scheduled connect build a new
	 * connection.
	 */
	private boolean doubleCheckConnectionActive() {
		if (connection == null || connection.isClosed()) return false;
		
        try {
			int pingTimeOut = this.getPingTimeOut();
			// With routing exchange, the ping also refreshes the remote route statistics;
			// otherwise a plain Ping is sent with the same wait timeout.
			if (this.isRoutingExchange()){
				connection.updateRoutingExchange(pingTimeOut);
			} else  {
				Ping request = new Ping();
				request.setWaitTimeout(pingTimeOut);
				connection.getRequestor().request(request);
			}
			
			if (log.isLoggable(Level2.DEBUG))
				log.debug("Ping sucess:" + this.toString());
			
			return true;
			
		} catch(Throwable t) {
			if (log.isLoggable(Level2.DEBUG))  {
				log.debug("Ping failed:" + this.toString(), t);
				log.debug("The Original Connection is : " + connection);
			}
			if (connection != null) {
				log.debug("The Original Connection is closed? " + connection.isClosed());
				connection.abort(t);
				connection = null;
			}
		}
		
		return false;
	}	
	
	private Socket createSocket() throws IOException,
			UnknownHostException, BindException {
		
		String host = this.config.getRemoteHost();
		int port = this.config.getRemotePort();
		
		Socket socket = null;
		if(!this.config.isEnableSSL()){
			socket = new Socket();
		}else { // SSL socket
			String trustStore = this.config.getTrustStore();
			String trustStorePassword = this.config.getTrustStorePassword();
			// The truststore is loaded into a context used by this connector only, so it is read
			// on every connect and does not affect other sockets in the process.
			SSLSocketFactory factory = SocketBuilder.createSocketFactory(trustStore, trustStorePassword);
			SSLSocket sslSocket = (SSLSocket) factory.createSocket();
			SSLParameters sslParams = sslSocket.getSSLParameters();
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(sslParams);
			String cipherSuites = getSSLCipherSuites();
			if (!StringUtils.isEmpty(cipherSuites)) {
				log.info("SSL Cipher Suites:" + cipherSuites);
				// The list is comma separated with no spaces allowed between entries; only the
				// outer whitespace is trimmed.
				sslSocket.setEnabledCipherSuites(cipherSuites.trim().split(","));
			}
			socket = sslSocket;
		}		

		String local = getLocalHost();
		InetAddress localAddress = StringUtils.isEmpty(local)? null : InetAddress.getByName(local);
		// Binds before connecting so the configured local address and port are used. An empty host
		// binds the wildcard address, and port 0 takes an ephemeral port.
		socket.bind(new InetSocketAddress(localAddress, getLocalPort()));
		// A negative linger value leaves the socket default unchanged.
		if(getSoLinger() >= 0){
			socket.setSoLinger(true, getSoLinger());
		}
		socket.setReuseAddress(isReuseAddress());
		socket.setTcpNoDelay(isTcpNoDelay());
		// The linking timeout bounds the TCP connect; its setter keeps it at least 2000 ms.
		socket.connect(new InetSocketAddress(host, port), config.getLinkingTimeout());
		
		return socket;
	}

    private class Connecter implements Runnable {
        public void run() {
        	scheduleConnect();
        }
    }

	private class Retrier implements Runnable {
        public void run() {
        	try{
        		new Connecter().run();			
			}catch(Throwable t){
				log.error("Failed to run Retrier", t);
			}
        }
    }
	
	/**
	 * Runs only while the service state is 1. The finally block always schedules the next run, so
	 * an open connection is re-checked every retry interval and a dropped one is reopened. Connect
	 * runs under the server's global lock.
	 */
	private synchronized void scheduleConnect(){
		if(log.isLoggable(Level2.DEBUG)){
			log.debug("Begin to scheduleConnect. " +
				"getStateString()=" + getStateString()+
				", getState()=" + getState()+
				", host=" + config.getRemoteHost()+
				", port=" + config.getRemotePort());
		}

		if( getState() == 1){
			try {
				synchronized(server.getGlobalLock()){
					connect();
				}
			} catch (Throwable t) {
				log.debug("Faile to scheduleConnect.", t);
			}finally{
				retrier = timer.schedule(new Retrier(), config.getRetryInterval(), TimeUnit.MILLISECONDS);				
			}
		}
	}
	
	/**
	 * Start the connector.
	 */
	protected void startService() throws Exception {
		// A single scheduler thread, so retries never overlap. The first attempt runs on the
		// server thread pool rather than waiting a full interval.
		timer = Executors.newScheduledThreadPool(1);
		server.getThreadPool().run(new Connecter());
	}

	/**
	 * Stop the connector. 
	 */
	protected void stopService() throws Exception {
		// The retrier is cancelled first so that no reconnect is scheduled after the connection
		// below is closed.
		if(retrier != null){
			retrier.cancel(true);
			retrier = null;
		}
		
		if(connection != null){
			connection.close();
			connection = null;
		}
		// shutdownNow also interrupts a Retrier that is running; startService creates a fresh
		// single-thread timer.
		if(timer != null){
			timer.shutdownNow();
			timer = null;
		}
	}
	
	/**
	 * Connect to the remote Fensalor MQ server.
	 */
	private void connect() {
		// An open connection is not reopened; it is pinged instead, and a failed ping clears it so
		// the next scheduled run connects again.
		if( (connection != null && !connection.isClosed()) ) {
			doubleCheckConnectionActive();
			return;
		}
		RoutingManager routingManager = this.server.getRoutingManager();
		RoutingConnection conn = null;
		Socket socket = null;
		try{
			socket = createSocket();
			// The routing timeout bounds only the protocol handshake. Resetting to 0 afterwards
			// makes later reads block without a timeout.
			socket.setSoTimeout(this.getRoutingTimeOut());
			MuxSocket.connect(socket, PROTOCOL);
			socket.setSoTimeout(0);
			conn = routingManager.createNotOpenConnection(socket, config.getPassphrase(), true);
			conn.setCompress(isCompress());
			conn.setCompressThreshlod(getCompressThreshold());

			// close the connection if opening it takes longer than the routing timeout
			isBlocking = true;
			final RoutingConnection sendConn = conn;
			server.getThreadPool().run(new Runnable(){
				public void run() {
					try{
						Thread.sleep(config.getRoutingTimeOut());
						if(isBlocking){
							sendConn.close();
						}
					} catch (Throwable ignore) {
					}
				}} );
			
			conn.open(socket, server.getReaderThread());
			connection = conn;
			// Cleared only after open returns, so a late watchdog leaves a connection that opened
			// in time alone.
			isBlocking = false;
			if (log.isLoggable(Level2.DEBUG))
				log.debug("Connect sucess:" + this.toString());
		}catch(Throwable t){
			if (log.isLoggable(Level2.DEBUG))  {
				log.debug("Connect failed:" + this.toString(), t);
				log.debug("The Original Connection is : " + connection);
			}
			if (connection != null) {
				log.debug("The Original Connection is closed? " + connection.isClosed());
				connection.abort(t);
				connection = null;
			}
			// fail
			IOUtils.closeIO(socket);
		}
	}


	
	public RoutingConnectorConfig getConfig() {
		return config;
	}
	
	/**
	 * Returns whether the connection use ssl connection.
	 * 
	 * @return true if the connection build on ssl socket.
	 */
	public boolean getSSLEnabled() {
		return isSSLEnabled();
	}

	/**
	 * Returns the connection state.
	 */
	public ConnectionState getConnectionState() {
		if (connection == null) {
			return ConnectionState.NOT_CONNECTED;
		}
		
		if (connection.isClosed()) {
			return ConnectionState.CONN_CLOSED;
		}

		if (!connection.isClosed()) {
			return ConnectionState.CONN_OPENED;
		}
	
		return ConnectionState.UNKNOWN;
	}
	
	/**
	 * The String representation of the connection state.
	 */
	public String getConnectionStateString() {
		return getConnectionState().toString();
	}
	
	/**
	 * Returns information for each route.
	 */
	public RouteInfoImpl[] getRouteInfos() {
		if (connection == null) {
			return new RouteInfoImpl[0];
		} else {
			return connection.getRouteInfos();
		}
	}
    
	/**
	 * Returns the statistic info of routes.
	 */
	public RouteStats getRouteStats() {
		if(connection != null){
			return connection.getRouteStats();
		} else {
			return new RouteStatsImpl();
		}
	}
	
	/**
	 * Returns the name of the remote routing.
	 */
	public String getRemoteRouteName(){
		if(connection != null){
			return connection.getRouterName();
		}
		return null;
	}
	
	/**
	 * Not supported, this connector only works in client mode. <br>
	 */
	public void handleConnection(String remoteRouteName, Socket socket) 
			throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Is this connect use client mode.
	 */
	public boolean isClientMode() {
		return true;
	}
	
	/**
	 * Used in every connect and ping log line to identify the endpoint pair.
	 */
	@Override
	public String toString() {
		return String.format(	"name = %s," +
	        					"connection to [host = %s,port = %d," +
	        					"localHost = %s,localPort = %d]",
								getName(),
								getRemoteHost(), getRemotePort(),
								getLocalHost(), getLocalPort());
	}
	
	/************************************************************************
	 * PRODUCT EVALUATION
	 ************************************************************************/

	/**
	 * Check activation key before property configued.
	 */
	protected void initService() throws Exception {
		// Product Activation
		int activationCode = 0x7f000001;
		String productName = null;
		String productId = null;
		long issueDate = 0L;
		int evaluationDays = 0;
		byte[] encoded = new byte[16];
		long high = 7105912L;
		long low = 3343205216377071980L;
		for (int pos = 8; pos > 0; pos--) {
			encoded[16 - pos] = (byte) high;
			encoded[8 - pos] = (byte) low;
			high >>= 8;
			low >>= 8;
		}
		Throwable error = null;
		try {
			File file = new File(Config.getFensalorHome(), new String(encoded, 0, 0, 11));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			String signature = factory.newDocumentBuilder().parse(file)
					.getDocumentElement().getAttribute("signature");
			Class<?> c;
			try {
				c = Class.forName("com.fensalor.util.Base64");
			} catch (Throwable e1) {
				c = Class.forName("com.fensalor.license.util.Base64");
			}
			byte[] secret = (byte[]) c.getMethod("decodeBase64", byte[].class)
					.invoke(null, new Object[] { signature.getBytes("UTF-8") });
			// licence public key (placeholder): modulus length, exponent length, modulus, exponent
			byte[] publicKey = { 0, 0, 0, 0 };
			int modulusLength = (publicKey[0] & 0xFF) << 8 | publicKey[1] & 0xFF;
			int exponentLength = (publicKey[2] & 0xFF) << 8 | publicKey[3] & 0xFF;
			byte[] modulusBytes = new byte[modulusLength];
			byte[] exponentBytes = new byte[exponentLength];
			System.arraycopy(publicKey, 4, modulusBytes, 0, modulusLength);
			System.arraycopy(publicKey, 4 + modulusLength, exponentBytes, 0, exponentLength);
			BigInteger modulus = new BigInteger(1, modulusBytes);
			BigInteger exponent = new BigInteger(1, exponentBytes);
			// Each block is one modulus length and yields one byte less of plain data. For a
			// 1024-bit modulus that is 128 bytes in and 127 out, so a 256-byte secret gives 2 ×
			// 127 = 254 bytes.
			int blockSize = (modulus.bitLength() + 7) / 8;
			int plainSize = blockSize - 1;
			byte[] decrypted = new byte[(secret.length + blockSize - 1) / blockSize * plainSize];
			int offset = 0;
			int start = 0;
			// RSA-decrypt the signature block by block
			while (offset < secret.length) {
				byte[] block = new byte[blockSize];
				int remaining = secret.length - offset;
				if (remaining > blockSize) {
					System.arraycopy(secret, offset, block, 0, blockSize);
				} else {
					System.arraycopy(secret, offset, block, 0, remaining);
				}
				byte[] plain = new BigInteger(1, block).modPow(exponent, modulus).toByteArray();
				// A shorter result is right-aligned within its slot. A longer one, caused by a
				// BigInteger sign byte, keeps only its trailing plainSize bytes.
				if (plain.length <= plainSize) {
					System.arraycopy(plain, 0, decrypted, start + plainSize - plain.length, plain.length);
				} else {
					System.arraycopy(plain, plain.length - plainSize, decrypted, start, plainSize);
				}
				offset += blockSize;
				start += plainSize;
			}
			// the licence data is stored as a chain: each byte is followed by the index of the next one
			int dataLength = (decrypted[0] & 0xFF) << 8 | decrypted[1] & 0xFF;
			int next = (decrypted[2] & 0xFF) << 8 | decrypted[3] & 0xFF;
			byte[] data = new byte[dataLength];
			for (int pos = 0; pos < dataLength; pos++) {
				data[pos] = decrypted[next];
				next = (decrypted[next + 1] & 0xFF) << 8 | decrypted[next + 2] & 0xFF;
			}
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(bais);
				short version = in.readShort();
				in.readUTF();
				in.readUTF();
				productName = in.readUTF();
				int licenseServerIP;
				// Field layout depends on the licence version. Versions 3 and later carry
				// evaluationDays explicitly; older ones use 15 days when the address is -1, and 0
				// otherwise.
				if (4 <= version) {
					productId = in.readUTF();
					in.readUTF();
					in.readUTF();
					in.readUTF();
					licenseServerIP = in.readInt();
					in.readInt();
					issueDate = in.readLong();
					evaluationDays = in.readInt();
					in.readInt();
				} else if (3 == version) {
					in.readInt();
					in.readInt();
					issueDate = in.readLong();
					evaluationDays = in.readInt();
					licenseServerIP = in.readInt();
					if (0 != in.available()) {
						in.readUTF();
					}
				} else {
					String productSKUs_String = in.readUTF();
					if (productSKUs_String.endsWith("CPU")) {
						Integer.parseInt(productSKUs_String.substring(0, productSKUs_String.length() - 3));
					} else {
						Integer.parseInt(productSKUs_String);
					}
					issueDate = in.readLong();
					licenseServerIP = in.readInt();
					if (-1 == licenseServerIP) {
						evaluationDays = 15;
					} else {
						evaluationDays = 0;
					}
				}
				activationCode = licenseServerIP;
				// the licence is bound to a local address, which must be bindable
				if (2 <= version && -1 != licenseServerIP) {
					InetAddress localServerIPAddress = InetAddress.getByName((licenseServerIP >>> 24 & 0xFF) + "." + (licenseServerIP >>> 16 & 0xFF) + "." + (licenseServerIP >>> 8 & 0xFF) + "." + (licenseServerIP >>> 0 & 0xFF));
					ServerSocket sktLocalServer = new ServerSocket(0, 1, localServerIPAddress);
					sktLocalServer.close();
				}
			}
		} catch (Throwable e) {
			error = e;
		}
		if (error == null) {
			if (0 < evaluationDays) {
				long elapsed = System.currentTimeMillis() - issueDate;
				// The window is checked in milliseconds; for example 15 days is 15 × 86,400,000 =
				// 1,296,000,000 ms. A negative elapsed time, an issue date in the future, also
				// fails.
				long day = 86400L * 1000L;
				if (0 <= elapsed && evaluationDays * day > elapsed) {
					activationCode = 0;
				} else {
					activationCode = 0x7f000002;
				}
			} else {
				activationCode = 0;
			}
		}
		if (0 == activationCode && null != productName && (
			("Fensalor Message Queue".equals(productName) && "".equals(productId)) || 
			("Fensalor Exchange And Integration Platform Site".equals(productName) && "".equals(productId)) || 
			("Fensalor Exchange And Integration Platform Central Server".equals(productName) && "".equals(productId)) || 
			("Fensalor Enterprise Service Bus Access Agent".equals(productName) && "".equals(productId)) || 
			("Fensalor Enterprise Service Bus".equals(productName) && "".equals(productId))
		))
		{
			// The server is set only here, and startService and connect depend on it. Without an
			// activated product or a running MQServer, the service is skipped via
			// ServiceIgnoredException.
			server = MQServer.getInstance();
			if(server == null){
				throw new ServiceIgnoredException();
			}
		} else {
			throw new ServiceIgnoredException();
		}
	}
	
	/***************************************************************************
	 * Management attributes
	 **************************************************************************/
	
    public String getLocalHost(){
    	return config.getLocalHost();
    }

    public int getLocalPort(){
    	return config.getLocalPort();
    }
	

    /**
     * Set the local host address to bind.
     */
    public void setLocalHost(String localHost){
    	String base = config.getLocalHost();
    	if(base != localHost){
    		config.setLocalHost(localHost);
			sendAttributeChangeNotification("LocalHost", base, localHost);
    	}
    }

    /**
     * Set the local port to bind
     */
    public void setLocalPort(int localPort){
    	if(localPort < 0){
    		// Negative ports are normalised to 0.
    		localPort = 0;// 0 as an ephemeral port
    	}

    	int base = config.getLocalPort();
    	if(base != localPort){
    		config.setLocalPort(localPort);
			sendAttributeChangeNotification("LocalPort", base, localPort);
    	}
    }

    public int getSoLinger(){
    	return config.getSoLinger();
    }


    public boolean isReuseAddress(){
    	return config.isReuseAddress();
    }

    public void setReuseAddress(boolean reuseAddress) {
    	boolean old = config.isReuseAddress();
		if(old != reuseAddress) {
    		this.config.setReuseAddress(reuseAddress);
			sendAttributeChangeNotification("ReuseAddress",old,reuseAddress);
    	}
    }    
    
    /**
     * Set the SoLinger in seconds
     */
    public void setSoLinger(int soLinger){
    	int base = config.getSoLinger();
    	if(base != soLinger){
    		config.setSoLinger(soLinger);
			sendAttributeChangeNotification("SoLinger", base, soLinger);
    	}
    }

    /**
     * Returns the remote server state to understand the importance of
     * the routing problem, the value maybe:<br>
     *   "Unknown"         the remote server state is unknown.<br>
	 *   "Running"         the remote server is running.<br>
	 *   "ServerStopped"   the remote maybe stopped.<br>
	 *   "Unreachable"     the remote server may be unreachable.<br>
     */
   public String getRemoteServerState(){
	   // Any state other than 1 means the connector is not running, so nothing is known about the
	   // remote side. If the host answers a ping but the routing connection does not, the remote
	   // server is reported stopped.
	   if(1 != getState()){
		   return "Unknown";
	   }else if(isConnectionActive()){
		   return "Running";
	   }else if(NetUtils.ping(getRemoteHost(), getPingTimeOut())){
		   return "ServerStopped";
	   }else{
		   return "Unreachable";
	   }
    }

	/**
	 * Get the compress threshold. <br>
	 * @return the compress threshold.
	 */
   public int getCompressThreshold() {
	   return config.getCompressThreshold();
   }

	/**
	 * Is compress the payload.  <br>
	 * @return true if the payload will be compressed;
	 * otherwise false.
	 */
   public boolean isCompress() {
	   return config.isCompress();
   }

	/**
	 * Set whether compress the payload. <br>
	 * @param compressEnable
	 */
   public void setCompress(boolean compressEnable) {	 
	   boolean old = config.isCompress();
	   if(old != compressEnable){
		   config.setCompress(compressEnable);
		   sendAttributeChangeNotification("Compress", old, compressEnable);
	   }
   }

	/**
	 * Set the compress threshold in bytes. <br>
	 * @param compressionThreshold
	 */
   public void setCompressThreshold(int compressionThreshold) {
	   int old = config.getCompressThreshold();
	   if(old != compressionThreshold){
		   this.config.setCompressThreshold(compressionThreshold);
		   sendAttributeChangeNotification("CompressThreshold", old, compressionThreshold);
	   }
   }
   
	/**
	 * Returns the checksum algorithm.
	 */
   public String getCheckSumAlg() {
	   return config.getCheckSumAlg();
   }

   public void setCheckSumAlg(String newMethod) {
	   String old = config.getCheckSumAlg();
	   if(StringUtils.isModified(old, newMethod)){
		   this.config.setCheckSumAlg(newMethod);
		   sendAttributeChangeNotification("CheckSumAlg", old, newMethod);
	   }
   }   
   

    
	
	/**
	 * If use routing exchange.  <br>
	 * @return true if will use routing exchange;
	 * otherwise return false.
	 */
	public boolean isRoutingExchange(){
		return config.isRoutingExchange();
	}
	
	/**
	 * Set use routing exchange to update the remote route statistic info.
	 * @param useRoutingExchange 
	 */
	public void setRoutingExchange(boolean useRoutingExchange){
		boolean old = config.isRoutingExchange();
		if(old != useRoutingExchange){
			this.config.setRoutingExchange(useRoutingExchange);
			sendAttributeChangeNotification("RoutingExchange", old, useRoutingExchange);
		}
	}
	
	/**
	 * Returns the SSL cipher-suites to be used for secure communication with the remote side.
	 * @return a String containing the comma separated list of SSL ciphers
	 */
	public String getSSLCipherSuites() {
		return config.getSSLCipherSuites();
	}

	/**
	 * Sets the SSL cipher-suites to be used for secure communication with the remote side.
	 * @param cipherSuites a String containing a comma separated list of SSL ciphers to be used
	 * (e.g. TLS_RSA_WITH_AES_128_CBC_SHA256 TLS_RSA_WITH_AES_128_GCM_SHA256
	 * TLS_RSA_WITH_AES_128_CBC_SHA TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 )
	 */
	public void setSSLCipherSuites(String cipherSuites) {
		String old = config.getSSLCipherSuites();
		if(StringUtils.isModified(old, cipherSuites)){
			this.config.setSSLCipherSuites(cipherSuites);
			sendAttributeChangeNotification("SSLCipherSuites", old, cipherSuites);
		}		
	}
	
	
}
