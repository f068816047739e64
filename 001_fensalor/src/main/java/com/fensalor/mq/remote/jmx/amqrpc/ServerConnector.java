/*
 * Serves as the server-side home object for one JMXRPC connection. connect gets an MBeanServer
 * from Env and wraps it in an anonymous JMXConnectorServer that reports the client's URL and
 * environment. It registers the client's notifier on that connector and starts it, which sends a
 * connection-opened notification back to the client. close stops the connector, which sends
 * connection-closed at most once. Both notifications carry getConnectionId, the object's toString.
 */
package com.fensalor.mq.remote.jmx.amqrpc;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Env;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class ServerConnector implements JMXRPC {
  static final Logger logger = Env.env.getLogger(ServerConnector.class);
  JMXConnectorServer server = null;

  @Override
  public void close() {
    try {
      // If stop throws, the exception is logged at debug level and server is not cleared.
      if(server != null)
        server.stop();
      server = null;
    } catch (Exception ex) {
      logger.debug(ex, ex);
    }
  }

  @Override
  public MBeanServerConnection connect(final JMXServiceURL url, final Map<String, ?> env, Subject subject, final INotifier notifiers) throws Exception {
    MBeanServer mbs = Env.env.getMBeanServer(url, subject, env);
    server = new JMXConnectorServer(mbs) {
      @Override
      public JMXServiceURL getAddress() {
        return url;
      }

      @Override
      public Map<String, ?> getAttributes() {
        return env;
      }
      // Guards stop with compareAndSet, so concurrent or repeated stops send at most one closed
      // notification.
      AtomicBoolean closed = new AtomicBoolean(false);

      @Override
      public boolean isActive() {
        return !closed.get();
      }

      @Override
      public void start() throws IOException {
        super.connectionOpened(ServerConnector.this.getConnectionId(), "start", null);
      }

      @Override
      public void stop() throws IOException {
        // only the first stop emits the closed notification
        if (closed.compareAndSet(false, true)) {
          super.connectionClosed(ServerConnector.this.getConnectionId(), "stop", null);
        }
      }
    };
    // A null filter and handback mean every connector notification reaches the client's notifier;
    // Notifiers ignores the handback.
    server.addNotificationListener(notifiers, null, null);
    server.start();
    // Returns the MBeanServer given to the JMXConnectorServer constructor, which is the one
    // obtained from Env above.
    return server.getMBeanServer();
  }

  @Override
  public String getConnectionId() {
    // ServerConnector does not override toString, so the id is Object's default form and stays the
    // same for start and stop.
    return this.toString();
  }
}
