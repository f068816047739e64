package com.fensalor.mq.env;

import com.fensalor.mq.env.def.DefaultEnv;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.Map;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

/**
 * The provider kernel runtime environment information for the
 * the virtual server runtime environment.
 *
 */public abstract class RuntimeEnv {
    /**
     * Compile-time constant; when false, code guarded by it is dropped by the compiler.
     */
    public static final boolean DEBUG = false;
    protected final String instanceName;

    protected RuntimeEnv(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getInstanceName() {
        return instanceName;
    }
    /**
     * Gets the kernel runtime environment information.
     * Uses the Fensalor environment if it can be loaded,
     * otherwise falls back to the default environment.
     * @param instance
     * @return a virtual server runtime environment
     */
    public static RuntimeEnv getEnv(String instance) {
        // The environment class is looked up reflectively so that this class compiles and runs
        // without it on the classpath.
        try {
            Class<?> c = Class.forName("com.fensalor.mq.env.fensalor.FensalorEnv");
            Constructor<?> cons = c.getConstructor(new Class<?>[]{String.class});
            return (RuntimeEnv) cons.newInstance(instance);
        } catch (Exception ex) {
            return new DefaultEnv(instance);
        }
    }

    public abstract Logger getLogger(String loggerName);

    public Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public abstract void startThread(Runnable task) throws Exception;

    public abstract void setLogLevel(String loggerName, int logLevel);

    /**
     * Delegates with the level's integer value, so custom LogLevel values work unchanged.
     */
    public void setLogLevel(String loggerName, Level logLevel) {
        setLogLevel(loggerName, logLevel.intValue());
    }
     /**
     * Gets the MBeanServer for current virtual server.
     * By default the parameters are ignored and the platform
     * MBeanServer is returned.
     *
     * @param jmxServiceURL  JMXServiceURL
     * @param clientSubject  the client subject
     * @param eventVector    the environment map
     *
     * @return MBeanServer
     * @throws IOException
     */
    public MBeanServer getMBeanServer(JMXServiceURL jmxServiceURL,
            Subject clientSubject,
            Map<String, ?> eventVector) throws IOException {
        return getMBeanServer();
    }

    public MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * The default ignores the connection parameters and the subject and opens a plain socket.
     */
    public Socket createSocket(String host, int port, Map<String, ?> connParams,
            Subject clientSubject) throws IOException {
        return new Socket(host, port);
    }
}
