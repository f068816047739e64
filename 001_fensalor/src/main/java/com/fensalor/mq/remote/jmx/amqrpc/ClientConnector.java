/*
 * Implements a JMX client connector over the JMXRPC protocol. connect only stores the caller's
 * environment; the first getMBeanServerConnection opens a socket, builds a ChannelConnection and a
 * JMXRPC stub, and asks the remote side to connect, passing only serializable environment values.
 * It wraps the returned connection in an MBeanClient and caches it. Notifiers holds the local
 * connection listeners and is sent to the remote side, so server-side open and close events reach
 * them; close also fires a CLOSED notification locally. A state notifier on the RPC service calls
 * close when the channel reports the watched state bit.
 */
package com.fensalor.mq.remote.jmx.amqrpc;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.ChannelConnection;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.rpc.IRPCService;
import com.fensalor.mq.remote.rpc.RPC;
import com.fensalor.mq.remote.rpc.RPCClient;
import com.fensalor.mq.remote.util.IOUtil;
import com.fensalor.mq.remote.util.IStateNotifier;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class ClientConnector extends RPCClient<JMXRPC> implements JMXConnector {
  static final Logger logger = Env.env.getLogger(ClientConnector.class);

  public final JMXServiceURL url;
  /**
   * Holds the caller's environment plus a "JMXServiceURL" entry pointing at url; the constructor
   * adds that entry last, so it overrides any caller value under the same key.
   */
  public final HashMap<String, Object> env = new HashMap<String, Object>();
  public final Notifiers notifiers = new Notifiers();
  /**
   * A null value means no live connection; close and getConnectionId both test it. It is set only
   * inside getMBeanServerConnection.
   */
  private JMXRPC rpc = null;
  private MBeanClient server = null;
  /**
   * Captured after a successful remote connect, so close can still name the connection after rpc
   * has been cleared.
   */
  private String connectionid;

  public ClientConnector(JMXServiceURL url, Map<String, ?> env) {
    super(JMXRPC.PROTO_NAME);
    this.url = url;
    if (env != null) this.env.putAll(env);
    this.env.put("JMXServiceURL", url);
  }

  /**
   * Copies entries whose value is non-null. When cpserial is true, only Serializable values are
   * copied. Example: {"a": "x", "b": new Object(), "c": null} with cpserial true copies only "a";
   * with false it copies "a" and "b".
   */
  private void putAll(Map map, Map dst, boolean cpserial) {
    for (Object key : map.keySet()) {
      Object v = map.get(key);
      if (v != null && (!cpserial || v instanceof Serializable))
        dst.put(key, v);
    }
  }

  /**
   * Merges env first and opts second, so a key present in both takes the opts value.
   */
  private Map<String, ?> buildMap(Map<String, ?> opts, boolean serial) {
    HashMap map = new HashMap<String, Object>();
    if (env != null) putAll(env, map, serial);
    if (opts != null) putAll(opts, map, serial);
    return map;
  }

  @Override
  public void close() throws IOException {
    if (rpc == null) return;
    try {
      rpc.close();
      if (server != null) server.release();
      RPC.releaseStub(rpc);
    } catch (Exception ex) {
      logger.ioErr(ex);
    }
    notifiers.handleNotification(new JMXConnectionNotification(JMXConnectionNotification.CLOSED,
            server != null ? server : this, connectionid, 0, "connection closed", null), null);
    rpc = null;
    server = null;
  }

  /**
   * Set by connect(Map) and read only on the first getMBeanServerConnection, so a later connect
   * before that call replaces it.
   */
  private Map connectEnv = null;

  // Only records the environment; the connection is opened lazily in getMBeanServerConnection.
  @Override
  public void connect() throws IOException {
    this.connect(null);
  }

  @Override
  public void connect(Map<String, ?> env) throws IOException {
    // Fails only once a real connection exists; before the lazy open, a second connect just swaps
    // the stored environment.
    if (rpc != null) throw new IOException("already connected.");
    connectEnv = env;
  }

  //< 实现 JMX 客户端侧接口通知
  static class ClientListener {

    Object handback;
    NotificationFilter filter;
    NotificationListener listener;

    public ClientListener(NotificationListener l, NotificationFilter f, Object handback) {
      this.handback = handback;
      this.listener = l;
      this.filter = f;
    }

    /**
     * A null filter accepts every notification; otherwise the filter decides, and the stored
     * handback is passed on.
     */
    public void handleNotification(Notification not) {
      if (filter == null || filter.isNotificationEnabled(not))
        listener.handleNotification(not, handback);
    }

    /**
     * Compares by reference, so an equal but distinct filter or handback does not match.
     */
    boolean match(NotificationListener l, NotificationFilter f, Object hb) {
      return this.listener == l && this.filter == f && this.handback == hb;
    }
  }

  /**
   * Keeps a cached array snapshot (ls) of the list. Every mutation resets it to null, and
   * getListeners rebuilds it on demand, so dispatch iterates a stable copy outside the lock.
   */
  class Notifiers implements INotifier {

    final ArrayList<ClientListener> list = new ArrayList<ClientListener>();
    ClientListener[] ls = null;

    synchronized void add(NotificationListener l, NotificationFilter f, Object hb) {
      list.add(new ClientListener(l, f, hb));
      ls = null;
    }

    /**
     * Walks backwards so removing by index does not skip the next element. It removes every
     * matching triple and throws ListenerNotFoundException when none matched.
     */
    synchronized void remove(NotificationListener l, NotificationFilter f, Object hb) throws ListenerNotFoundException {
      int cnt = 0;
      for (int i = list.size() - 1; i >= 0; --i) {
        if (list.get(i).match(l, f, hb)) {
          ++cnt;
          list.remove(i);
        }
      }
      if (cnt == 0)
        throw new ListenerNotFoundException("listener not found.");
      ls = null;
    }

    synchronized void remove(NotificationListener l) throws ListenerNotFoundException {
      int cnt = 0;
      for (int i = list.size() - 1; i >= 0; --i) {
        ClientListener ls = list.get(i);
        if (ls.listener == l) {
          ++cnt;
          list.remove(i);
        }
      }
      if (cnt == 0)
        throw new ListenerNotFoundException("listener not found.");
      // The loop's local ls is out of scope here, so this clears the cached snapshot field.
      ls = null;
    }

    synchronized ClientListener[] getListeners() {
      if (ls == null)
        ls = list.toArray(new ClientListener[list.size()]);
      return ls;
    }

    /**
     * 此处，实现接口通知转进 NotificationListener.
     *
     * @param notification 要分发给已注册监听器的通知对象.
     */
    @Override
    public void handleNotification(Notification notification, Object dummy) {
      ClientListener[] arr = getListeners();
      for (ClientListener l : arr) {
        try {
          // Each listener's exception is caught and printed, so one failing listener does not stop
          // delivery to the rest.
          l.handleNotification(notification);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }
  //> 实现 JMX 客户端侧接口通知

  private void checkConnect() throws IOException {
    if (rpc == null) {
      throw new IOException("not connected.");
    }
  }

  @Override
  public void addConnectionNotificationListener(NotificationListener l, NotificationFilter f, Object hb) {
    notifiers.add(l, f, hb);
  }

  @Override
  public String getConnectionId() throws IOException {
    // Returns null rather than throwing when not connected; otherwise it asks the remote stub.
    if (rpc == null) return null;
    return rpc.getConnectionId();
  }

  @Override
  public MBeanServerConnection getMBeanServerConnection() throws IOException {
    return getMBeanServerConnection(null);
  }

  @Override
  protected boolean isRemoteInterface(Class<?> cls) {
    // Both classification hooks use JMXRPCServer's static rules, so client and server agree on
    // which types travel by reference and which by value.
    return JMXRPCServer.isRemote(cls);
  }

  @Override
  protected boolean isSerializable(Class<?> cls) {
    return JMXRPCServer.isSerial(cls);
  }

  @Override
  public MBeanServerConnection getMBeanServerConnection(Subject subject) throws IOException {
    try {
      // Only the first call connects; later calls return the cached MBeanClient and ignore
      // subject.
      if (server == null) {
        // All non-null environment values go to socket creation, while opts1 keeps only
        // Serializable ones for the remote connect call.
        Map opts = buildMap(connectEnv, false);
        Socket socket = Env.env.createSocket(url.getHost(), url.getPort(), opts, subject);
        try {
          Map opts1 = buildMap(connectEnv, true);
          ChannelConnection connect = new ChannelConnection(socket, false, null);
          // Waits for the channel to be ready before a stub is created on it.
          connect.waitForConnected();
          rpc = createHome(connect, null);
          // notifiers is handed to the remote side, so connection notifications from the
          // server-side connector reach the local listeners.
          MBeanServerConnection ret = rpc.connect(url, opts1, subject, notifiers);
          server = new MBeanClient(ret);

          IRPCService srv = RPC.getRPCService(rpc);
          connectionid = rpc.getConnectionId();
          srv.addStateNotifier(new IStateNotifier() {
            @Override
            public void notifyStateChanged(int state) {
              if ((state & 4) != 0) {  //调用客户端remove掉channel和stub对象,否则stub对象一直存在
                try {
                  ClientConnector.this.close();
                } catch (IOException ex) {
                  logger.ioErr(ex);
                }
              }
            }
          });
        } catch (Exception ex) {
          // Cleanup runs only if the stub was created. It clears both fields so a later call can
          // retry, and the socket is closed on every failure in this block.
          if (rpc != null) {
            try {
              if (server != null) server.release();
              RPC.releaseStub(rpc);
            } catch (Exception e) {
              logger.ioErr(e);
            }
            rpc = null;
            server = null;
          }
          socket.close();
          throw IOUtil.createIOException(ex);
        }
      }
      return server;
    } catch (Exception ex) {
      throw IOUtil.createIOException(ex);
    }
  }

  @Override
  public void removeConnectionNotificationListener(NotificationListener l, NotificationFilter f, Object hb) throws ListenerNotFoundException {
    notifiers.remove(l, f, hb);
  }

  @Override
  public void removeConnectionNotificationListener(NotificationListener l) throws ListenerNotFoundException {
    notifiers.remove(l);
  }
}
