/*
 * Adapts the broker's runtime environment to whatever process it runs in. The constructor checks
 * once whether an MQServer instance exists. If one does, threads started through startThread go to
 * the server's remote handler pool. If none does, they go to a private cached pool of daemon
 * threads. Loggers delegate to java.util.logging. MBean lookup prefers the server's MBeanServer.
 * Outgoing sockets are built with an authenticating handshake whose user and password come from
 * the options map.
 */
package com.fensalor.mq.env.fensalor;

import com.fensalor.mq.env.LogLevel;
import com.fensalor.mq.env.Logger;
import com.fensalor.mq.env.RuntimeEnv;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.socket.SocketBuilder;
import com.fensalor.mq.socket.handshaker.impl.AuthenticateHandshaker;
import com.fensalor.mq.util.ex.MQIOException;
import com.fensalor.util.ThreadPool;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.security.auth.Subject;

/**
 * RuntimeEnv in fensalor enterprise application server
 */
public class FensalorEnv extends RuntimeEnv {
    /**
     * Fixed by the constructor and never changed afterwards; it picks which pool startThread uses,
     * and only that pool's field is ever set.
     */
    private boolean inServer = false;
    private ThreadPool serverPool;
    private ExecutorService clientPool;
    /**
     * Numbers client threads in creation order, giving names such as ThreadPool#Client1, then
     * ThreadPool#Client2.
     */
    private AtomicInteger seq = new AtomicInteger(0);

    public FensalorEnv(String logName) {
        super(logName);

        // The server is looked up only here, so a server that starts after this object is built
        // does not move threads onto its pool.
        MQServer server = MQServer.getInstance();
        if (server != null) {
            serverPool = server.getRemoteHandler();
            inServer = true;
        } else {
            clientPool = Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "ThreadPool#Client" + seq.incrementAndGet());
                    // Daemon threads do not keep the JVM alive once the caller's own non-daemon
                    // threads end.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
    }

    @Override
    public Logger getLogger(String name) {
        // The java.util.logging logger is resolved once per call, and the returned adapter keeps
        // using it.
        final java.util.logging.Logger log = java.util.logging.Logger.getLogger(name);
        return new Logger(this, name) {
            public boolean isLogEnabled(Level level) {
                return log.isLoggable(level);
            }

            public void log(Level level, Object msg, Throwable t) {
                // String.valueOf turns a null message into the text "null" instead of failing.
                log.log(level, String.valueOf(msg), t);
            }
        };
    }

    @Override
    public void setLogLevel(String loggerName, int level) {
        // Sets the level directly on the named java.util.logging logger, wrapping the numeric
        // level in a LogLevel with an empty name.
        java.util.logging.Logger.getLogger(loggerName).setLevel(new LogLevel("", level));
    }

    @Override
    public void startThread(Runnable r) throws Exception {
        if (inServer) {
            serverPool.run(r);
        } else {
            clientPool.execute(r);
        }
    }

    /**
     * The broker's MBeans are in the host's MBeanServer, the one the broker is registered in.
     */
    @Override
    public MBeanServer getMBeanServer() {
        // Falls back to the inherited lookup when there is no server, or when the server has no
        // MBeanServer.
        MQServer server = MQServer.getInstance();
        MBeanServer mbs = server == null ? null : server.getMBeanServer();
        return mbs != null ? mbs : super.getMBeanServer();
    }

    @Override
    public Socket createSocket(String host, int port, Map<String,?> opts, Subject subject) throws IOException {
        try {
            try {
                AuthenticateHandshaker handshaker = new AuthenticateHandshaker();
                // The cast lets the caller's own options map be written to, so protocol, user and
                // pwd are added to that map itself.
                Map<String, Object> dst = (Map)opts;
                dst.put("protocol", "amqrpc");

                String user = null;
                String pwd = null;
                // Credentials are expected as a String array: index 0 is the user and index 1 the
                // password; an array shorter than two throws, and the handler below wraps that
                // exception.
                String[] credentials = (String[])opts.get("jmx.remote.credentials");
                if (credentials != null) {
                    user = credentials[0];
                    pwd = credentials[1];
                }

                // Missing credentials stop the call before any connection is attempted.
                if (user == null || pwd == null) {
                    throw new IllegalArgumentException("User or pass is null.");
                }

                dst.put("user", user);
                dst.put("pwd", pwd);
                return SocketBuilder.createSocket(host, port, (Map)dst, subject, handshaker);
            } catch (Exception e) {
                // Every failure in building the socket, including the argument check above, leaves
                // this method as an MQIOException.
                throw new MQIOException(e);
            }
        } catch (Exception e) {
            throw new MQIOException(e);
        }
    }
}
