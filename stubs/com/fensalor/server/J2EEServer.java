// Stand-in for the host application server's class com.fensalor.server.J2EEServer (its OBJECT_NAME),
// and the launcher that does the host's part of running the MQ, no more: it starts the Muxer on
// the port, creates MQBootstrapService with the router name, registers it in an MBeanServer,
// inits and starts it, calls its ServerLifeCycleListeners after startup, and undoes all on stop.
// Settings (system properties): fensalor.home (the server home, read by Config), fensalor.host
// (default 127.0.0.1), fensalor.port (default 6888), fensalor.router (default "router1"),
// fensalor.datasource (JNDI name of a PostgreSQL DataSource from fensalor.datasource.url, .user, .password),
// fensalor.lock.sqlFile (a file under the home: LockMode jdbc on that DataSource),
// fensalor.http.port (if set, the host's servlet container on 127.0.0.1 at that port, HttpAccesser at /mq;
// a negative sendError code goes out as 400 for -6xx and 500 for -7xx, with the body "code:text"),
// fensalor.jmx.rmi.port (if set, the JDK's RMI connector server for the MBeanServer at
// service:jmx:rmi:///jndi/rmi://127.0.0.1:<port>/jmxrmi, its registry and itself on that port of 127.0.0.1,
// java.rmi.server.hostname 127.0.0.1 unless set; credentials {user, password} logged on at the realm).
// The MBeanServer is also served over JMXMP on the Muxer's port (Muxer.serveJMXMP).
package com.fensalor.server;

import com.fensalor.mq.adapter.http.HttpAccesser;
import com.fensalor.mq.bootstrap.fensalor.MQBootstrapService;
import com.fensalor.mq.module.MQModuleLifecycle;
import com.fensalor.mq.web.WebConsoleLifeCycleListener;
import com.fensalor.net.Muxer;
import com.fensalor.security.AuthenticationException;
import com.fensalor.security.Security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.postgresql.ds.PGSimpleDataSource;

public final class J2EEServer {
    public static final ObjectName OBJECT_NAME;
    static {
        try {
            OBJECT_NAME = new ObjectName("com.fensalor:type=J2EEServer,name=server");
        } catch (MalformedObjectNameException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static final String HOME_PROPERTY = Config.HOME_PROPERTY;
    public static final String HOST_PROPERTY = "fensalor.host";
    public static final String PORT_PROPERTY = "fensalor.port";
    public static final String ROUTER_PROPERTY = "fensalor.router";
    public static final String DATASOURCE_PROPERTY = "fensalor.datasource";
    public static final String LOCK_PROPERTY = "fensalor.lock.sqlFile";
    public static final String HTTP_PORT_PROPERTY = "fensalor.http.port";
    public static final String JMX_RMI_PORT_PROPERTY = "fensalor.jmx.rmi.port";

    private static Muxer muxer;
    private static MBeanServer mbeanServer;
    private static MQBootstrapService service;
    private static ServerLifeCycleListener[] listeners;
    private static Server http;
    private static Registry rmiRegistry;
    private static JMXConnectorServer rmiConnector;

    private J2EEServer() {
    }

    public static synchronized void start() throws Exception {
        muxer = Muxer.start(InetAddress.getByName(System.getProperty(HOST_PROPERTY, "127.0.0.1")),
                Integer.getInteger(PORT_PROPERTY, 6888));
        try {
            mbeanServer = MBeanServerFactory.createMBeanServer();
            service = new MQBootstrapService();
            service.setRouterName(System.getProperty(ROUTER_PROPERTY, "router1"));
            service.setMQServiceFile("config/mq_service.xml");
            // The host's data source (bound in JNDI, as its data source service would) and the jdbc start lock.
            String dataSource = System.getProperty(DATASOURCE_PROPERTY);
            if (dataSource != null) {
                PGSimpleDataSource source = new PGSimpleDataSource();
                source.setURL(System.getProperty(DATASOURCE_PROPERTY + ".url"));
                source.setUser(System.getProperty(DATASOURCE_PROPERTY + ".user"));
                source.setPassword(System.getProperty(DATASOURCE_PROPERTY + ".password"));
                new InitialContext().rebind(dataSource, source);
            }
            if (System.getProperty(LOCK_PROPERTY) != null) {
                service.setLockMode("jdbc");
                service.setDataSourceJndi(dataSource);
                service.setLockSqlFile(Config.getFile(System.getProperty(LOCK_PROPERTY)).getPath());
            }
            mbeanServer.registerMBean(service, null);
            service.init();
            service.start();
            listeners = new ServerLifeCycleListener[] { new MQModuleLifecycle(), new WebConsoleLifeCycleListener() };
            for (ServerLifeCycleListener listener : listeners) {
                listener.addAttributes(new Properties());
                listener.afterStartup();
            }
            if (System.getProperty(HTTP_PORT_PROPERTY) != null) {
                http = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger(HTTP_PORT_PROPERTY)));
                ServletContextHandler context = new ServletContextHandler();
                context.addServlet(HttpAccesser.class, "/mq");
                context.addFilter(new FilterHolder(new NegativeErrorFilter()), "/mq", EnumSet.of(DispatcherType.REQUEST));
                http.setHandler(context);
                http.start();
            }
            muxer.serveJMXMP(mbeanServer);
            String rmiPort = System.getProperty(JMX_RMI_PORT_PROPERTY);
            if (rmiPort != null) {
                if (System.getProperty("java.rmi.server.hostname") == null)
                    System.setProperty("java.rmi.server.hostname", "127.0.0.1"); // the host the stubs name
                RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
                rmiRegistry = LocateRegistry.createRegistry(Integer.parseInt(rmiPort), null, loopback);
                Map<String, Object> env = new HashMap<>();
                env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
                env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) J2EEServer::logon);
                rmiConnector = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://127.0.0.1:"
                        + rmiPort + "/jndi/rmi://127.0.0.1:" + rmiPort + "/jmxrmi"), env, mbeanServer);
                rmiConnector.start();
            }
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    public static synchronized void stop() throws Exception {
        if (muxer == null)
            return;
        try {
            if (rmiConnector != null)
                rmiConnector.stop();
            if (rmiRegistry != null)
                UnicastRemoteObject.unexportObject(rmiRegistry, true);
            if (http != null)
                http.stop();
            if (listeners != null)
                for (int i = listeners.length - 1; i >= 0; i--)
                    listeners[i].beforeShutdown();
            if (service != null)
                service.destroy();
        } finally {
            rmiConnector = null;
            rmiRegistry = null;
            http = null;
            listeners = null;
            service = null;
            MBeanServerFactory.releaseMBeanServer(mbeanServer);
            muxer.stop();
            muxer = null;
        }
    }

    /** The container takes no negative status: -6xx goes out as 400 and -7xx as 500, the body "code:text". */
    private static final class NegativeErrorFilter implements Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
                @Override
                public void sendError(int code, String text) throws IOException {
                    if (code >= 0) {
                        super.sendError(code, text);
                        return;
                    }
                    setStatus(code > -700 ? SC_BAD_REQUEST : SC_INTERNAL_SERVER_ERROR);
                    getWriter().write(code + ":" + text);
                }
            });
        }

        public void destroy() {
        }
    }

    /** The RMI connector's authenticator: {user, password} logged on at the realm. */
    private static Subject logon(Object credentials) {
        String[] c = credentials instanceof String[] ? (String[]) credentials : new String[0];
        try {
            if (c.length == 2)
                return new Subject(true, Set.of(Security.getSecurityController().logonUser(c[0], c[1]).getUserPrincipal()),
                        Set.of(), Set.of());
        } catch (AuthenticationException e) {
        }
        throw new SecurityException("Authentication failed");
    }

    public static void main(String[] args) throws Exception {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "J2EEServer-Shutdown"));
        start();
        Thread.currentThread().join();
    }
}
