/*
 * Creates JMS connections over a socket. createConnectionImpl first opens a socket: a configured
 * native local socket for non-secure loopback targets, otherwise a plain or SSL socket. It then
 * builds the requested connection class through its constructor that takes this factory, and opens
 * it on a shared reader thread. Last, it authenticates with a user name and password, adding the
 * encrypt algorithm if one is set, or with an ORB access token. The reader thread and thread pool
 * are static, created lazily under the class lock and shared by all factories. A failure at any
 * stage closes the socket or connection before the exception is thrown.
 */
package com.fensalor.jms.client;

import com.fensalor.corba.ORBManager;
import com.fensalor.jms.transport.Authenticate;
import com.fensalor.jms.transport.JMSProtocolUnit;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.transport.ReaderThread;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.mq.util.ex.MQIOException;
import com.fensalor.net.MuxSocket;
import com.fensalor.security.SecurityController;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.TopicConnection;
import javax.net.ssl.SSLSocketFactory;

import org.omg.CORBA.ORB;

public class ConnectionFactoryImpl extends BaseConnectionFactoryImpl {
    private static final long serialVersionUID = 1038456041349447740L;
    private InetAddress host;
    private int port;
    /**
     * Transient, so a deserialized factory has a null localHost and a localPort of 0. initSocket
     * then binds to the wildcard address and an ephemeral port.
     */
    private transient String localHost;
    private transient int localPort;

    /**
     * Static and volatile, so one reader thread and one pool serve every factory instance,
     * published safely for double-checked locking.
     */
    private static volatile ReaderThread readerThread;
    private static volatile ThreadPool threadPool;

    /**
     * When non-null, getAccessToken uses the local ORB instead of contacting one at host:port.
     */
    private static Object server;

    /**
     * When null, a user and password are authenticated without naming an algorithm.
     */
    private transient String algorithm;
    private final static List<String> SP_ALGORITHMS = Arrays.asList(Authenticate.ALGORITHMS);

    /**
     * Read once when the class initializes, so setting the properties later has no effect.
     */
    public static final String nativeLocalSocketClass = System.getProperty("fensalor.net.nativeLocalSocket.class");
    public static final String nativeLocalSocketArg = System.getProperty("fensalor.net.nativeLocalSocket.arg");

    static {
        // Runs when the class loads, before any connection can be made.
        JMSProtocolUnit.register();
    }

    /**
     * Default constructor.
     */
    public ConnectionFactoryImpl() {
    }

    /**
     * Create a ConnectionFactory with the given serverAddr and serverPort.
     *
     * @param serverAddr server address
     * @param serverPort server port
     */
    public ConnectionFactoryImpl(InetAddress serverAddr, int serverPort) {
        this.host = serverAddr;
        this.port = serverPort;
    }

    /**
     * Create a ConnectionFactory with the given serverName and serverPort.
     *
     * @param serverName server name
     * @param serverPort server port
     */
    public ConnectionFactoryImpl(String serverName, int serverPort) throws UnknownHostException {
        // Resolves at construction time, so an unknown name fails here with UnknownHostException,
        // not at connect time.
        this.host = InetAddress.getByName(serverName);
        this.port = serverPort;
    }

    /**
     * Get server host address.
     *
     * @return server host address.
     */
    public String getServerName() {
        return host.getHostAddress();
    }

    /**
     * Set server host name.
     *
     * @param serverName server name
     */
    public void setServerName(String serverName) throws UnknownHostException {
        this.host = InetAddress.getByName(serverName);
    }

    /**
     * Get server address.
     *
     * @return server address
     */
    public InetAddress getServerAddress() {
        return host;
    }

    /**
     * Set server address.
     *
     * @param serverAddr server address
     */
    public void setServerAddress(InetAddress serverAddr) {
        this.host = serverAddr;
    }

    /**
     * Get server port.
     *
     * @return server port.
     */
    public int getServerPort() {
        return port;
    }

    /**
     * Set server port.
     *
     * @param serverPort server port
     */
    public void setServerPort(int serverPort) {
        this.port = serverPort;
    }

    /**
     * clazz must have an accessible constructor taking a ConnectionFactoryImpl. Any reflection
     * failure becomes an InternalError.
     */
    protected <CONN extends ConnectionImpl> CONN
        createConnectionImpl(Class<CONN> clazz, String usr, String pwd) throws JMSException {

        Socket s = null;
        try {
            s = createSocket();

        } catch (Exception e) {
            throw JMSExceptionConverter.createJMSExecption("Unable to create connection", e);
        }

        CONN conn = null;
        try {
            conn = clazz.getConstructor(ConnectionFactoryImpl.class).newInstance(this);
        } catch (NoSuchMethodException ne) {
            throw new InternalError();
        } catch (IllegalAccessException ie) {
            throw new InternalError();
        } catch (InstantiationException ie) {
            throw new InternalError();
        } catch (InvocationTargetException te) {
            throw new InternalError();
        }

        try {
            // The socket is handed to the connection along with the shared reader thread, created
            // on first use.
            conn.open(s, getReaderThread());
        } catch (JMSException e) {
            // A JMSException from open closes the socket too, and is rethrown as it is.
            try {
                s.close();
            } catch (Exception e2) {}
            throw e;
        } catch (Exception e) {
            try {
                s.close();
            } catch (Exception e2) {}
            throw JMSExceptionConverter.createJMSExecption("Unable to create connection", e);
        }

        // A null user, as from createConnection(), falls back to the factory's userName and
        // password. If those are null too, the ORB access token is used.
        if (usr == null) {
            usr = userName;
            pwd = password;
        }
        try {
            if (usr != null) {
                if (algorithm == null)
                    conn.authenticate(usr, pwd);
                else
                    conn.authenticate(usr, pwd, algorithm);
            } else
                conn.authenticate(getAccessToken());
        } catch (JMSException e) {
            // On an authentication failure the opened connection is closed, and the original
            // JMSException is rethrown.
            try {
                conn.close();
            } catch (Exception e2) {}
            throw e;
        }

        return conn;
    }

    /**
     * Create a connection.
     *
     * @return a connection
     */
    public Connection createConnection() throws JMSException {
        return createConnectionImpl(ConnectionImpl.class, null, null);
    }

    /**
     * Create a connection with the given user
     * name and password.
     *
     * @param usr the user name
     * @param pwd the password
     *
     * @return a connection
     */
    public Connection createConnection(String usr, String pwd) throws JMSException {
        return createConnectionImpl(ConnectionImpl.class, usr, pwd);
    }

    /**
     * Create a QueueConnection.
     *
     * @return a connection
     */
    public QueueConnection createQueueConnection() throws JMSException {
        return createConnectionImpl(QueueConnectionImpl.class, null, null);
    }

    /**
     * Create a QueueConnection with
     * the given user name and password.
     *
     * @param usr the user name
     * @param pwd the password
     *
     * @return a connection
     */
    public QueueConnection createQueueConnection(String usr, String pwd) throws JMSException {
        return createConnectionImpl(QueueConnectionImpl.class, usr, pwd);
    }

    /**
     * Create a TopicConnection.
     *
     * @return a connection
     */
    public TopicConnection createTopicConnection() throws JMSException {
        return createConnectionImpl(TopicConnectionImpl.class, null, null);
    }

    /**
     * Create a TopicConnection with
     * the given user name and password.
     *
     * @param usr the user name
     * @param pwd the password
     *
     * @return a connection
     */
    public TopicConnection createTopicConnection(String usr, String pwd) throws JMSException {
        return createConnectionImpl(TopicConnectionImpl.class, usr, pwd);
    }

    protected Socket createSocket() throws java.io.IOException {
        return createSocket(host, port);
    }

    /**
     * Loads the class named by the system property and calls its (String, int) constructor with
     * the property argument and the port. Any Throwable yields null, so the caller falls back to
     * an ordinary socket.
     */
    protected Socket createNativeLocalSocket(int port){
        try {
            if (nativeLocalSocketClass == null || nativeLocalSocketClass.length() == 0)
                return null;
            return (Socket) Class.forName(nativeLocalSocketClass).getConstructor(String.class, int.class)
                    .newInstance(nativeLocalSocketArg, port);
        }
        catch (Throwable e){
        }
        return null;
    }

    protected Socket createSocket(InetAddress addr, int port) throws java.io.IOException {
        Socket s = null;
        try {
            // The native path applies only to non-secure connections to a null or loopback
            // address. A native socket skips the bind and connect below.
            if (!secure && (addr == null || addr.isLoopbackAddress())) {
                s = createNativeLocalSocket(port);
                if (s != null)
                    System.out.println("using native Socket "+s.getClass().getName());
            }
            if (s == null) {
                if (!secure)
                    s = new java.net.Socket();
                else {
                    // The default SSL factory gives an unconnected socket, so it can be bound by
                    // initSocket before connecting.
                    s = SSLSocketFactory.getDefault().createSocket();
                }
                // Set Socket options here if supported.
                initSocket(s);
                s.connect(new InetSocketAddress(addr, port));
            }
            // Both paths select the server channel with the string "jms?" followed by
            // serverChannel.
            MuxSocket.connect(s, "jms?" + serverChannel);

            return s;
        } catch (Exception e) {
            // Whatever socket was made is closed, and the error is wrapped with the target
            // addr:port.
            IOUtils.closeIO(s);
            throw new MQIOException("Error occurs when connect to " + addr + ":" + port, e);
        }
    }

    private Socket initSocket(Socket socket) throws java.io.IOException {
        InetSocketAddress socketAddress = null;
        // A null localHost binds the wildcard address, and localPort 0 binds an ephemeral port.
        if (localHost == null) {
            socketAddress = new InetSocketAddress(localPort);
        } else {
            socketAddress = new InetSocketAddress(localHost, localPort);
        }

        // A negative soLinger keeps the platform default. For example, 5 turns linger on for 5
        // seconds.
        if (soLinger >= 0) {
            socket.setSoLinger(true, soLinger);
        }
        socket.bind(socketAddress);

        return socket;
    }

    /**
     * A failed SecurityController lookup returns null rather than throwing. Only an unresolvable
     * remote ORB address raises JMSException.
     */
    private Object getAccessToken() throws JMSException {
        ORB orb = null;
        if (server != null)
            orb = ORBManager.getORB();
        else {
            try {
                orb = ORBManager.getORB(host.getHostAddress(), port);
            } catch (UnknownHostException ex) {
                throw new JMSException("Unable to connect to remote ORB");
            }
        }

        SecurityController controller;
        try {
            controller = (SecurityController) (orb.resolve_initial_references("SecurityController"));
        } catch (Exception e) {
            return null;
        }
        return controller.getAccessToken();
    }

    public ReaderThread getReaderThread() throws IOException {
        // Double-checked locking: the daemon thread is started before it is published to the
        // volatile field, so other callers never see an unstarted thread.
        if (readerThread == null) {
            synchronized (ConnectionFactoryImpl.class) {
                if (readerThread == null) {
                    ReaderThread rt = new ReaderThread("JMS.Client");
                    rt.setDaemon(true);
                    rt.start();
                    readerThread = rt;
                }
            }
        }
        return readerThread;
    }

    public ThreadPool getThreadPool() {
        // Same lazy pattern as the reader thread; the pool is marked daemon before it is
        // published.
        if (threadPool == null) {
            synchronized (ConnectionFactoryImpl.class) {
                if (threadPool == null) {
                    ThreadPool tp = ThreadPoolFactory.newThreadPool("JMSClient");
                    tp.setDaemon(true);
                    threadPool = tp;
                }
            }
        }
        return threadPool;
    }

    public String getLocalhost() {
        return localHost;
    }

    public void setLocalhost(String localHost) {
        this.localHost = localHost;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    /**
     * Replaces the shared reader thread that later getReaderThread calls on any factory return.
     */
    public static void setReaderThread(ReaderThread r) {
        readerThread = r;
    }

    public static void setThreadPool(ThreadPool threadPool) {
        ConnectionFactoryImpl.threadPool = threadPool;
    }

    /**
     * When set, the local ORB is used to obtain the access token.
     *
     * @param server the server object
     */
    public static void setServer(Object server) {
        ConnectionFactoryImpl.server = server;
    }

    /**
     * Get the encrypt algorithm.
     *
     * @return the algorithm
     */
    public String getEncryptAlgorithm() {
        return algorithm;
    }

    /**
     * Set the encrypt algorithm.
     *
     * @param algorithm the algorithm
     */
    public void setEncryptAlgorithm(String algorithm) {
        // Rejects any name not in Authenticate.ALGORITHMS and leaves the current algorithm
        // unchanged.
        if (! SP_ALGORITHMS.contains(algorithm))
            throw new IllegalArgumentException("Supported algorithms:" + SP_ALGORITHMS);
        this.algorithm = algorithm;
    }

    public String toString() {
        // host is printed in InetAddress form, which may include both name and address.
        return String.format("ConnectionFactory[host=%s,port=%d]", host, port);
    }
}
