/*
 * Abstract serializable base for per-processor statistics snapshots, holding the final name,
 * target and closed fields that subclasses read directly. Each subclass supplies getStatsData to
 * render its full snapshot, base fields included, as JMX CompositeData.
 */
package com.fensalor.mq.net.stats;

import java.io.Serializable;

import javax.management.openmbean.CompositeData;

/**
 * <p>Title: MQMessageProcesserStats</p>
 */
public abstract class MQMessageProcesserStats implements Serializable{
  private static final long serialVersionUID = -4082681410518894846L;

  protected final boolean closed;
  //物理名称
  protected final String name;
  //目标
  protected final String target;

  protected MQMessageProcesserStats(String name,String target,boolean closed){
    this.name=name;
    this.target=target;
    this.closed=closed;
  }

  public boolean isClosed(){
    return closed;
  }

  public String getName(){
    return name;
  }
  public String getTarget(){
    return target;
  }

  public abstract CompositeData getStatsData();
}
