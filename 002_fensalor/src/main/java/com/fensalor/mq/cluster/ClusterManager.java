/*
 * Keeps track of which queues belong to which cluster on this server. It does this with a map from
 * cluster name to Cluster, where each Cluster is bound to a local transmit queue that is created
 * on first use from a configurable template. advertiseQueue and unadvertiseQueue update the map.
 * For queues owned by this server's router, they also send AdvertiseQueue or UnadvertiseQueue to
 * every routing connection. exchangeRemoteQueues sends the whole membership to one connection. The
 * map is guarded by its own monitor, and transmit queue creation is guarded by the transmit queue
 * manager's monitor.
 */
package com.fensalor.mq.cluster;

import com.fensalor.mq.config.resource.ClusterTransmitQueueConfig;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.mq.queue.ClusterTransmitQueueManager;
import com.fensalor.mq.queue.DestinationRef;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.resource.ManagedClusterTransmitQueue;
import com.fensalor.mq.resource.ManagedTemplateQueue;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.routing.RoutingConnection;
import com.fensalor.mq.routing.protocol.AdvertiseQueue;
import com.fensalor.mq.routing.protocol.UnadvertiseQueue;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ClusterManager extends MQManager implements ClusterManagerMBean {
  /**
   * Prepended to a cluster name to form its transmit queue name, e.g. cluster ORDERS uses
   * SYSTEM.CLUSTER.TRANSMIT.ORDERS.
   */
  private static final String CLUSTER_TRANSMIT_QUEUE_PREFIX = "SYSTEM.CLUSTER.TRANSMIT.";

  private final MQServer server;
  /**
   * Set only in the constructor. When true, membership queries return false or empty, the
   * advertise, unadvertise and exchange paths return early, and transmit queue creation throws.
   */
  private boolean disabled;
  private final ClusterTransmitQueueManager ctQMgr;
  /**
   * Keyed by the cluster's local name; every read and write in this class happens inside
   * synchronized (clusters).
   */
  private final Map<String, Cluster> clusters = new HashMap<String, Cluster>();
  /**
   * Name of the template queue whose settings new transmit queues copy.
   */
  private String ctTemplateName;

  public ClusterManager() {
    super("ClusterManager");
    this.server = MQServer.getInstance();
    this.disabled = this.server.isAdvancedDisable();
    this.ctQMgr = this.server.getClusterTransmitQueueManager();
  }

  /** Returns the server associated with this manager. */
  public MQServer getServer() {
    return server;
  }

  /** Returns whether the queue is included in the cluster. */
  public boolean isClusterMember(String qname) {
    if (disabled)
      return false;
    synchronized (clusters) {
      return clusters.containsKey(qname);
    }
  }

  /** Returns whether the queue is included in the cluster. */
  public boolean isClusterMember(String qname, String server) {
    if (disabled)
      return false;
    synchronized (clusters) {
      // A queue counts as a member only if its cluster exists and that Cluster reports an entry
      // for the given server.
      Cluster c = clusters.get(qname);
      if (c == null)
        return false;
      return c.existQueue(server);
    }
  }

  /** Adds the queue to this cluster. */
  public synchronized void advertiseQueue(DestinationRef destRef, int priority, int weight)
      throws Exception {
    ClusterInfo clusterInfo = new ClusterInfo(destRef, priority, weight);
    // addQueue gets or creates the transmit queue first and can throw from there; nothing is
    // logged or sent unless replaceClusterMember returns true.
    if (!disabled && addQueue(clusterInfo)) {
      log.info("Cluster queue " + clusterInfo + " advertised.");
      // Only queues whose router is this server's router are pushed to peers, so entries learned
      // from another router are stored but not relayed.
      if (destRef.getRouterName().equals(server.getRouterName())) {
        for (RoutingConnection conn : server.getRoutingManager().getConnections()) {
          try {
            // A new message is built for each connection with no reply expected, so one failing
            // connection does not stop the loop; errors are logged only while that connection is
            // still open.
            AdvertiseQueue aq = new AdvertiseQueue(destRef, priority, weight);
            aq.setReplyRequired(false); // no reply
            conn.request(aq);
          } catch (Exception e) {
            if (!conn.isClosed()) {
              log.error("advertiseQueue", e);
            }
          }
        }
      }
    }
  }

  public synchronized void unadvertiseQueue(DestinationRef destRef) {
    // removeQueue returns true only when the named cluster exists and drops the member for the
    // destination's router.
    if (!disabled && removeQueue(destRef)) {
      log.info("Cluster queue " + destRef.getName() + " unadvertised.");
      if (destRef.getRouterName().equals(server.getRouterName())) {
        for (RoutingConnection conn : server.getRoutingManager().getConnections()) {
          try {
            UnadvertiseQueue uq = new UnadvertiseQueue(destRef);
            uq.setReplyRequired(false); // no reply
            conn.request(uq);
          } catch (Exception e) {
            if (!conn.isClosed()) {
              log.error("advertiseQueue", e);
            }
          }
        }
      }
    }
  }

  public synchronized void exchangeRemoteQueues(RoutingConnection conn) {
    if (disabled)
      return;
    // Sends every member of every cluster, including entries that came from other routers.
    List<ClusterInfo> clusterinfos = getClusterMember();
    for (ClusterInfo clusterinfo : clusterinfos) {
      try {
        AdvertiseQueue aq = new AdvertiseQueue(clusterinfo.getDestinationRef(),
            clusterinfo.getPriority(), clusterinfo.getWeight());
        aq.setReplyRequired(false); // no reply
        conn.request(aq);
      } catch (Exception e) {
        if (!conn.isClosed()) {
          log.error("exchangeRemoteQueues", e);
        }
      }
    }
  }

  /** Removes all remote queues on the given router. */
  public void unadvertiseQueuesFor(String routerName) {
    if (disabled)
      return;
    // Iterates the map while holding its monitor, so addQueue or removeCluster running on another
    // thread wait until it completes.
    synchronized (clusters) {
      for (Cluster c : clusters.values()) {
        // Removes that router's member from each cluster; the Cluster entries themselves stay in
        // the map.
        if (c.removeClusterMember(routerName)) {
          log.info("Cluster queue " + c.getName() + "@" + routerName + " unadvertised.");
        }
      }
    }
  }

  protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
    // Ignores both arguments and registers under the fixed name from ClusterManagerMBean.
    return ClusterManagerMBean.OBJECT_NAME;
  }

  /** Removes this cluster. */
  public boolean removeCluster(String name) throws Exception {
    synchronized (clusters) {
      if (clusters.containsKey(name)) {
        // While still holding the map lock, this closes the removed Cluster, then removes the
        // managed object registered under the object name of a ClusterTransmitQueueConfig built
        // from the cluster name, if one exists; the disabled flag is not checked here.
        clusters.remove(name).close();
        log.info("Cluster queue " + name + " unadvertised.");
        ObjectName objectName = new ClusterTransmitQueueConfig(name).getObjectName();
        ManagedClusterTransmitQueue mo =
          (ManagedClusterTransmitQueue) getMQMicroContainer().getManagedObject(objectName);
        if (mo != null)
          mo.remove();
        return true;
      }
      return false;
    }
  }

  /** Gets or create cluster transmit queue for the queue. */
  public MessageQueue getOrCreateClusterTransmitQueue(String queueName) throws Exception {
    if (disabled)
      throw new IllegalAccessException("Cluster service disabled.");
    // get or create cluster transmit queue
    String ctQName = CLUSTER_TRANSMIT_QUEUE_PREFIX + queueName;
    LocalQueue ctQ;
    // Holding the transmit queue manager's monitor across lookup and creation keeps two callers
    // from creating the same queue twice.
    synchronized(ctQMgr) {
      ctQ = (LocalQueue) ctQMgr.getMessageQueue(ctQName);
      if (ctQ == null) {
        // create local queue according to the template
        String t = getClusterTransmitTemplateName();
        ManagedTemplateQueue mtq = server.getTemplateQueueManager().getQueue(t);
        ClusterTransmitQueueConfig qc = new ClusterTransmitQueueConfig(ctQName);
        // The template fills the new config before the managed queue is built, registered and
        // started; the destination is read only after start.
        mtq.initQueueConfig(qc);
        ManagedClusterTransmitQueue mct = new ManagedClusterTransmitQueue(
            ResourceManager.getInstance(), qc);
        try {
          getMQMicroContainer().registerMBean(mct, qc.getObjectName());
          mct.start();
          ctQ = (LocalQueue) mct.getDestination();
        } catch (Exception e) {
          throw new MessageQueueException("register and start ManagedClusterTransmitQueue fail", e);
        }
      }
    }
    return ctQ;
  }

  public String getClusterTransmitTemplateName() {
    return this.ctTemplateName;
  }

  public void setClusterTransmitTemplateName(String name) {
    // The notification is sent only when StringUtils.isModified reports a difference, and it
    // carries the old value captured before the field is overwritten.
    if (StringUtils.isModified(ctTemplateName, name)) {
      String previous = this.ctTemplateName;
      this.ctTemplateName = name;
      sendAttributeChangeNotification("ClusterTransmitQueueTemplateName", previous, name);
    }
  }

  private boolean addQueue(ClusterInfo clusterInfo) throws Exception {
    String clusterName = clusterInfo.getLocalName();
    // Called outside the map lock, so only the transmit queue manager's monitor is held during
    // creation; the map lock is taken afterwards.
    MessageQueue ctQ = getOrCreateClusterTransmitQueue(clusterName);
    boolean ok;
    synchronized (clusters) {
      Cluster c = clusters.get(clusterName);
      if (c == null) {
        // The first member of a cluster creates its Cluster, bound to the transmit queue obtained
        // above; later members reuse it.
        c = new Cluster(clusterName, (LocalQueue) ctQ);
        clusters.put(clusterName, c);
      }
      ok = c.replaceClusterMember(clusterInfo);
    }
    return ok;
  }

  private boolean removeQueue(DestinationRef destRef) {
    String clusterName = destRef.getLocalName();
    String serverName = destRef.getRouterName();
    boolean ok = false;
    synchronized (clusters) {
      Cluster c = clusters.get(clusterName);
      if (c != null) {
        ok = c.removeClusterMember(serverName);
      }
    }
    return ok;
  }

  /** Gets cluster member info list. */
  public List<ClusterInfo> getClusterMember()  {
    if (disabled)
      return new ArrayList<ClusterInfo>(0);
    synchronized (clusters) {
      // A new list is filled under the lock and returned, so callers can iterate it without
      // holding the map monitor.
      List<ClusterInfo> memberInfo = new ArrayList<ClusterInfo>();
      for (Cluster c : clusters.values()) {
        memberInfo.addAll(c.getClusterInfos());
      }
      return memberInfo;
    }
  }
}
