/*
 * Immutable, serializable snapshot of one message dispatcher's state. It holds the base name,
 * target and closed flag, plus the target destination type, unacknowledged count and size with
 * their maxima, and the available count and size at the target. getStatsData exposes it as JMX
 * CompositeData through a CompositeType built once in the static initializer from statItemNames
 * and a parallel array of open types.
 */
package com.fensalor.mq.net.stats;

import com.fensalor.mq.config.resource.DestType;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class MQMessageDispatcherStats extends MQMessageProcesserStats {
  private static final long serialVersionUID = -1173855697957176384L;
  private final DestType targetType;
  private final int unAckCount;
  private final long unAckSize;
  private final int maxUnAckCount;
  private final long maxUnAckSize;

  private final long targetAvailableSize;
  private final int targetAvailableCount;

  public MQMessageDispatcherStats(String name, String target, boolean closed,
                                  DestType targetType, int unAckCount,
                                  long unAckSize, int maxUnAckCount,
                                  long maxUnAckSize,int targetAvailableCount,long targetAvailableSize) {
    super(name, target, closed);
    this.targetType=targetType;
    this.unAckCount=unAckCount;
    this.unAckSize=unAckSize;
    this.maxUnAckCount=maxUnAckCount;
    this.maxUnAckSize=maxUnAckSize;
    this.targetAvailableCount=targetAvailableCount;
    this.targetAvailableSize=targetAvailableSize;
  }

  public DestType getTargetType() {
    return targetType;
  }
  public int getUnAckCount() {
    return unAckCount;
  }
  public long getUnAckSize() {
    return unAckSize;
  }
  public int getMaxUnAckCount(){
    return maxUnAckCount;
  }
  public long getMaxUnAckSize() {
    return maxUnAckSize;
  }
  public long getTargetAvailableSize() {
    return targetAvailableSize;
  }
  public int getTargetAvailableCount() {
    return targetAvailableCount;
  }


  /**
   * Ten items used as both names and descriptions; index i here, types[i] and the value at
   * position i in getStatsData must describe the same field.
   */
  public final static String[] statItemNames = {
      "Name", "Target", "TargetType", "Closed", "UnAckCount", "UnAckSize",
      "MaxUnAckCount", "MaxUnAckSize", "TargetAvailableCount","TargetAvailableSize"};
    private static final CompositeType statCompositeType;
    static {
      try {
        OpenType[] types = new OpenType[statItemNames.length];
        types[0] = SimpleType.STRING;
        types[1] = SimpleType.STRING;
        // TargetType is declared as STRING because a DestType cannot be a SimpleType; getStatsData
        // passes targetType.toString() to match.
        types[2] = SimpleType.STRING;
        types[3] = SimpleType.BOOLEAN;
        types[4] = SimpleType.INTEGER;
        types[5] = SimpleType.LONG;
        types[6] = SimpleType.INTEGER;
        types[7] = SimpleType.LONG;
        types[8] = SimpleType.INTEGER;
        types[9] = SimpleType.LONG;

        statCompositeType = new CompositeType("MQMessageDispatcherStats",
                                              "MQMessage Dispatcher statistics",
                                              statItemNames, statItemNames,
                                              types);
      } catch (OpenDataException e) {
        // Failure to build the type aborts class initialization instead of leaving the static
        // field unset.
        throw new ExceptionInInitializerError(e);
      }
    }

    public CompositeData getStatsData() {
      // Values follow statItemNames order, e.g. position 2 is targetType.toString() and position 3
      // the boxed closed flag. A null targetType throws NullPointerException here, before any
      // composite is built.
      Object[] os = new Object[] {name, target, targetType.toString(), Boolean.valueOf(closed),
          Integer.valueOf(unAckCount), Long.valueOf(unAckSize),
          Integer.valueOf(maxUnAckCount), Long.valueOf(maxUnAckSize),
          Integer.valueOf(targetAvailableCount),Long.valueOf(targetAvailableSize)};
      try {
        return new CompositeDataSupport(statCompositeType, statItemNames, os);
      }
      catch (OpenDataException ode) {
        // A mismatch between values and the type is rethrown unchecked, so callers need not handle
        // OpenDataException.
        throw new RuntimeException(ode);
      }
    }

}
