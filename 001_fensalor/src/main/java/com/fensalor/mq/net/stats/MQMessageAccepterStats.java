/*
 * Immutable, serializable snapshot of one message accepter's state: name, target and closed flag
 * from the base class, plus last available count and size and the uncommitted count. getStatsData
 * turns the snapshot into JMX open-type CompositeData. It uses a CompositeType built once in the
 * static initializer, with item names in statItemNames and their types in a parallel array.
 */
package com.fensalor.mq.net.stats;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * <p>Title: MQMessageAccepterStats</p>
 *
 */
public class MQMessageAccepterStats extends MQMessageProcesserStats{
  private static final long serialVersionUID=2090803985450783210L;

  private final long lastAvailableSize;
  private final int lastAvailableCount;
  private final int unCommitCount;

  public MQMessageAccepterStats(String name, String target, boolean closed,
                                int lastAvailableCount, long lastAvailableSize,
                                int unCommitCount) {
    super(name, target, closed);

    this.lastAvailableCount=lastAvailableCount;
    this.lastAvailableSize=lastAvailableSize;
    this.unCommitCount=unCommitCount;
  }
  public long getLastAvailableSize(){
    return lastAvailableSize;
  }
  public int getLastAvailableCount(){
    return lastAvailableCount;
  }
  public int getUnCommitCount(){
    return unCommitCount;
  }

  /**
   * Used as both item names and item descriptions of the composite type. Their order must match
   * the types array and the values array in getStatsData index by index, e.g. index 4 is
   * LastAvailableSize, a LONG.
   */
  public final static String[] statItemNames={"Name","Target","Closed","LastAvailableCount","LastAvailableSize","UnCommitCount"};
    private static final CompositeType statCompositeType;
    static {
      try {
        OpenType[] types = new OpenType[statItemNames.length];
        types[0] = SimpleType.STRING;
        types[1] = SimpleType.STRING;
        types[2] = SimpleType.BOOLEAN;
        types[3] = SimpleType.INTEGER;
        types[4] = SimpleType.LONG;
        types[5] = SimpleType.INTEGER;

        statCompositeType=new CompositeType("MQMessageAccepterStats",
                "MQMessage Accepter statistics",
                statItemNames, statItemNames, types);
      }
      catch (OpenDataException e) {
        // A bad type definition makes class initialization fail instead of leaving
        // statCompositeType unset.
        throw new ExceptionInInitializerError(e);
      }
    }

    public CompositeData getStatsData(){
      // Primitives are boxed because CompositeDataSupport checks each value against its
      // SimpleType, e.g. lastAvailableSize must arrive as a Long, not an Integer.
      Object[] os=new Object[]{name,target,Boolean.valueOf(closed),Integer.valueOf(lastAvailableCount),Long.valueOf(lastAvailableSize),Integer.valueOf(unCommitCount)};
      try{
        return new CompositeDataSupport(statCompositeType, statItemNames, os);
      }
      catch(OpenDataException ode){
        throw new RuntimeException(ode);
      }
    }
}
