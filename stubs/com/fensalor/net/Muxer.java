// Stand-in for the host application server's class com.fensalor.net.Muxer:
// the server's one TCP port, shared by protocols. A client writes a header line with
// MuxSocket.connect ("MUX <protocol>\r\n"); the Muxer answers "OK\r\n" and hands the socket, a
// SocketAdaptor over its SocketChannel in blocking mode, to the MuxProtocolHandler registered for
// that protocol, or answers "ERR ..." and closes it. "MUX ping" is answered with a status line
// containing "running", then the socket is closed. There is no SSL: getSecurePort is -1 and
// isSSLEnabled is false.
// Started by the launcher with Muxer.start(bindAddress, port) (port 0 takes a free port; getPort
// tells which), stopped with stop(); getMuxer() returns the running one, or null.
// serveJMXMP(mbeanServer) has it serve the header "jmxmp" (MuxSocketClientMessageConnection's) as
// a JMXMP connection of the optional JMX remote package's connector server for that MBeanServer,
// whose profile SASL/PLAIN logs the user on at the realm (SaslServerSecurityProvider); stop stops it.
package com.fensalor.net;

import com.fensalor.jmx.remote.jmxmp.auth.plain.server.SaslServerSecurityProvider;
import com.fensalor.jmx.remote.jmxmp.mux.client.MuxSocketClientMessageConnection;
import com.sun.jmx.remote.socket.SocketConnection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.GenericConnectorServer;
import javax.management.remote.generic.MessageConnection;
import javax.management.remote.generic.MessageConnectionServer;
import javax.management.remote.jmxmp.JMXMPConnectorServer;

public final class Muxer {
    private static final Logger log = Logger.getLogger("fensalor.net.Muxer");
    private static final int HEADER_TIMEOUT = 30000;
    private static volatile Muxer muxer;

    private final ServerSocketChannel server;
    private final InetAddress bindAddress;
    private final int port;
    private Thread acceptor;
    private JMXConnectorServer jmxmp;
    private final Map<String, MuxProtocolHandler> handlers = new ConcurrentHashMap<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Muxer-Worker");
        t.setDaemon(true);
        return t;
    });

    private Muxer(InetAddress bindAddress, int port) throws IOException {
        server = ServerSocketChannel.open();
        try {
            server.setOption(java.net.StandardSocketOptions.SO_REUSEADDR, true);
            server.bind(new InetSocketAddress(bindAddress, port));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        InetSocketAddress bound = (InetSocketAddress) server.getLocalAddress();
        this.bindAddress = bound.getAddress();
        this.port = bound.getPort();
    }

    public static synchronized Muxer start(InetAddress bindAddress, int port) throws IOException {
        if (muxer != null)
            throw new IllegalStateException("Muxer already listening on port " + muxer.port);
        Muxer m = new Muxer(bindAddress, port);
        m.acceptor = new Thread(m::acceptLoop, "Muxer-" + m.port);
        m.acceptor.start();
        muxer = m;
        log.info("Muxer listening on " + m.bindAddress.getHostAddress() + ":" + m.port);
        return m;
    }

    public static Muxer getMuxer() {
        return muxer;
    }

    public void stop() {
        synchronized (Muxer.class) {
            if (muxer == this)
                muxer = null;
        }
        try {
            server.close();
            acceptor.join(5000); // the port is released once the accepting thread has left accept()
            if (jmxmp != null)
                jmxmp.stop();
        } catch (IOException e) {
            log.log(Level.WARNING, "Error closing Muxer port " + port, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        workers.shutdown();
    }

    public InetAddress getBindAddress() {
        return bindAddress;
    }

    public int getPort() {
        return port;
    }

    public int getSecurePort() {
        return -1;
    }

    public boolean isSSLEnabled() {
        return false;
    }

    public void registerProtocolHandler(String protocol, MuxProtocolHandler handler) {
        handlers.put(protocol, handler);
    }

    public void unregisterProtocolHandler(String protocol) {
        handlers.remove(protocol);
    }

    public void serveJMXMP(MBeanServer mbeanServer) throws IOException {
        SaslServerSecurityProvider.install();
        BlockingQueue<Optional<Socket>> accepted = new LinkedBlockingQueue<>(); // empty once stopped
        Map<String, Object> env = new HashMap<>();
        env.put("jmx.remote.profiles", "SASL/PLAIN");
        env.put(GenericConnectorServer.MESSAGE_CONNECTION_SERVER, new MessageConnectionServer() {
            public void start(Map env) {
            }

            public MessageConnection accept() throws IOException {
                try {
                    return new SocketConnection(accepted.take()
                            .orElseThrow(() -> new IOException("JMXMP on port " + port + " stopped")));
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }

            public void stop() {
                accepted.add(Optional.empty());
            }

            public JMXServiceURL getAddress() {
                try {
                    return new JMXServiceURL("jmxmp", bindAddress.getHostAddress(), port);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        jmxmp = new JMXMPConnectorServer(null, env, mbeanServer);
        jmxmp.start();
        registerProtocolHandler(MuxSocketClientMessageConnection.PROTOCOL,
                (protocol, socket) -> accepted.add(Optional.of(socket)));
    }

    private void acceptLoop() {
        while (server.isOpen()) {
            try {
                SocketChannel channel = server.accept();
                workers.execute(() -> dispatch(new SocketAdaptor(channel)));
            } catch (IOException e) {
                if (server.isOpen())
                    log.log(Level.WARNING, "Accept failed on port " + port, e);
            }
        }
    }

    private void dispatch(SocketAdaptor socket) {
        try {
            socket.setSoTimeout(HEADER_TIMEOUT);
            String line = MuxSocket.readLine(socket.getInputStream());
            socket.setSoTimeout(0);
            String protocol = line.startsWith(MuxSocket.PREFIX) ? line.substring(MuxSocket.PREFIX.length()) : null;
            OutputStream out = socket.getOutputStream();
            MuxProtocolHandler handler = protocol == null ? null : handlers.get(protocol);
            if ("ping".equals(protocol)) {
                answer(out, "MUX running on port " + port);
                socket.close();
            } else if (handler == null) {
                answer(out, "ERR no handler for \"" + line + "\"");
                socket.close();
            } else {
                answer(out, MuxSocket.OK);
                handler.handleConnection(protocol, socket);
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Cannot hand over " + socket, e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void answer(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
