/*
 * Serializable reference to a queue or topic, identified by a local name and an optional router
 * name, which combine into the queue name used for equality and hashing.
 */
package com.fensalor.mq.queue;

import java.io.Serializable;

public class DestinationRef
    implements Serializable
{
  private static final long serialVersionUID = 6273187663355264288L;
  private String localName;
  private String routerName;
  private final boolean isTopic;
  
  public DestinationRef(String localName, boolean isTopic)
  {
    // A null router name makes the queue name the local name alone.
    this(localName, null, isTopic);
  }
  
  public DestinationRef(String localName, String routerName, boolean isTopic)
  {
    this.localName = localName;
    this.routerName = routerName;
    this.isTopic = isTopic;
  }
  
  public String getQueueName()
  {
    // For example, local name "orders" with router "hub" gives "orders@hub"; with no router it is
    // just "orders".
    return this.routerName == null ? this.localName : this.localName + '@' + this.routerName;
  }
  
  public String getName()
  {
    return getQueueName();
  }
  
  public String getRouterName()
  {
    return this.routerName;
  }
  
  public String getLocalName()
  {
    return this.localName;
  }
  
  public boolean isTopic()
  {
    return this.isTopic;
  }
  
  /**
   * Equality compares only the combined queue name, so the topic flag is ignored; hashCode is
   * derived from the same queue name to match.
   */
  public boolean equals(Object o)
  {
    if ((o instanceof DestinationRef)) {
      return getQueueName().equals(((DestinationRef)o).getQueueName());
    }
    return false;
  }
  
  public int hashCode()
  {
    String queueName = getQueueName();
    // The queue name is null only when both names are null, and in that case the hash is 0.
    return queueName == null ? 0 : queueName.hashCode();
  }
}
