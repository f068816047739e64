/*
 * Keeps per-file transfer counters: the total number of split messages that make up the file, how
 * many have been received, and how many have been dispatched for each dispatch key. The dispatched
 * counters live in a concurrent map that gains one entry per key on first use, and each entry is
 * updated under its own lock, while the two totals are updated under locks on their own statistic
 * objects. getStatsData packs all three into a JMX CompositeData whose layout is built once in the
 * static initializer.
 */
package com.fensalor.mq.file.server.stats;

import com.fensalor.management.statistics.CountStatisticImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

public class FilePoolUnitStats implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 记录下来该文件已经传输的总数
     */
    private CountStatisticImpl totalMessageCount = new CountStatisticImpl("TotalMessageCount", "", "Number of total split messages which form the file");

    /**
     * 记录下来该文件已经接收 的总数
     */
    private CountStatisticImpl receivedMessageCount = new CountStatisticImpl("ReceivedMessageCount", "", "Number of total received messages which form the file");
    /**
     * 记录该文件已经发送的数量 ,用count来进行统计
     */
    private Map<String, CountStatisticImpl> dispatchedMessageCounts = new ConcurrentHashMap<String, CountStatisticImpl>();
    private static final String dispatchKey = "DispatchKey";
    private static final String dispatchMessage = "DispatchMessage";

    public long getTotalMessageCount() {
        synchronized (totalMessageCount) {
            return totalMessageCount.getCount();
        }
    }

    public void setTotalMessageCount(int totalMsgNum) {
        synchronized (totalMessageCount) {
            totalMessageCount.set(totalMsgNum);
        }
    }

    public long getReceivedMessageCount() {
        synchronized (receivedMessageCount) {
            return receivedMessageCount.getCount();
        }
    }

    public void addReceivedMessageCount() {
        synchronized (receivedMessageCount) {
            receivedMessageCount.add();
        }
    }

    /**
     * Passes count to add, so each call increases the received counter by count.
     */
    public void setReceivedMessageCount(int count) {
        synchronized (receivedMessageCount) {
            receivedMessageCount.add(count);
        }
    }

    /**
     * Builds a detached copy under the map's monitor; the lazy-insert paths below use the same
     * monitor, so no key is added while the copy is taken.
     */
    public Map<String, Long> getDispatchedMessageCounts() {
        synchronized (dispatchedMessageCounts) {
            HashMap<String, Long> result = new HashMap<String, Long>();
            Iterator<Map.Entry<String, CountStatisticImpl>> iterator1 = dispatchedMessageCounts.entrySet().iterator();
            while (iterator1.hasNext()) {
                Map.Entry<String, CountStatisticImpl> entry = iterator1.next();
                result.put(entry.getKey(), entry.getValue().getCount());
            }
            return result;
        }
    }

    /**
     * Unknown keys report 0 without creating an entry; a null uri throws NullPointerException from
     * the concurrent map.
     */
    public long getDispatchedMessageCount(String uri) {
        CountStatisticImpl statistic = dispatchedMessageCounts.get(uri);
        if (statistic == null) {
            return 0;
        }
        synchronized (statistic) {
            return statistic.getCount();
        }
    }

    /**
     * 统计mbean取分发文件信息
     */
    public void setDispatchedMessageCount(String uri, int count) {
        // Double-checked insertion: the unlocked containsKey skips the lock once the key exists,
        // and the second check under the map lock stops two threads from each installing a counter
        // and losing one set of updates.
        if (!dispatchedMessageCounts.containsKey(uri)) {
            synchronized (dispatchedMessageCounts) {
                if (!dispatchedMessageCounts.containsKey(uri)) {
                    dispatchedMessageCounts.put(uri,
                            new CountStatisticImpl("DispatchedMessageCount", "", "Number of dispatched messages"));
                }
            }
        }
        // The entry exists after the block above, and nothing in this class removes entries, so
        // this get does not return null.
        CountStatisticImpl statistic = dispatchedMessageCounts.get(uri);
        synchronized (statistic) {
            statistic.set(count);
        }
    }

    /**
     * 添加分发数量
     */
    public void addDispatchedMessageCount(String uri) {
        // Same lazy creation as setDispatchedMessageCount, so the first dispatch for a key creates
        // a fresh counter and then increments it.
        if (!dispatchedMessageCounts.containsKey(uri)) {
            synchronized (dispatchedMessageCounts) {
                if (!dispatchedMessageCounts.containsKey(uri)) {
                    dispatchedMessageCounts.put(uri,
                            new CountStatisticImpl("DispatchedMessageCount", "", "Number of dispatched messages"));
                }
            }
        }
        CountStatisticImpl statistic = dispatchedMessageCounts.get(uri);
        synchronized (statistic) {
            statistic.add();
        }
    }

    /**
     * Item order matters: getStatsData fills values by index 0, 1 and 2, and the static
     * initializer pairs these names with types at the same positions.
     */
    private static final String[] statItemNames = new String[] {
            "TotalMessage",
            "ReceivedMessage",
            "DispatchedMessage" };
    private static final String[] dispatchItemNames = new String[] {
            "DispatchKey",
            "DispatchMessage" };
    private static final CompositeType dispatchCompositeType;
    private static final TabularType dispatchTabularType;
    private static final CompositeType statCompositeType;
    static {
        try {
            dispatchCompositeType = new CompositeType("FileDispatchStats",
                    "File dispatch statistics", dispatchItemNames, dispatchItemNames,
                    new OpenType[] {SimpleType.STRING, SimpleType.LONG});
            OpenType[] itemTypes = new OpenType[statItemNames.length];
            // Fills every slot except the last with LONG; the last slot, for DispatchedMessage, is
            // set below to the tabular type once that type exists.
            for (int i = 0; i < itemTypes.length - 1; i++) {
                itemTypes[i] = SimpleType.LONG;
            }
            // Rows are indexed by DispatchKey, so each key may appear only once in the table; the
            // source map's unique keys keep the puts from colliding.
            dispatchTabularType = new TabularType("FileDispatchStats",
                    "File dispatch statistics", dispatchCompositeType, new String[] {"DispatchKey"});
            itemTypes[itemTypes.length - 1] = dispatchTabularType;
            statCompositeType = new CompositeType("FileStats", "File statistics",
                    statItemNames, statItemNames, itemTypes);
        } catch (OpenDataException e) {
            // A failure to build these fixed types is rethrown as an initialization error, so the
            // class fails to load instead of running with null types.
            throw new ExceptionInInitializerError(e);
        }
    }

    public CompositeData getStatsData() {
        Object[] statItemValues = new Object[statItemNames.length];
        // Counts are boxed to Long to match the SimpleType.LONG items declared in the static
        // initializer.
        statItemValues[0] = Long.valueOf(totalMessageCount.getCount());
        statItemValues[1] = Long.valueOf(receivedMessageCount.getCount());
        TabularData dispatchedMessageCounts0 = new TabularDataSupport(
                dispatchTabularType);
        // One value array is refilled for every dispatch key, and each CompositeDataSupport is
        // built from its contents at that moment.
        Object[] dispatchItemValues = new Object[] {null, 0};
        // Iterates the concurrent map without the map lock; keys added during the loop may or may
        // not appear in the table.
        Iterator<Map.Entry<String, CountStatisticImpl>> iterator1 = dispatchedMessageCounts.entrySet().iterator();
        try {
            while (iterator1.hasNext()) {
                Map.Entry<String, CountStatisticImpl> entry = iterator1.next();
                dispatchItemValues[0] = entry.getKey();
                dispatchItemValues[1] = Long.valueOf(entry.getValue().getCount());
                CompositeData value = new CompositeDataSupport(dispatchCompositeType,
                        dispatchItemNames, dispatchItemValues);
                dispatchedMessageCounts0.put(value);
            }
        } catch (Exception e) {
            // should not happen;
            throw new RuntimeException(e);
        }
        statItemValues[2] = dispatchedMessageCounts0;
        try {
            return new CompositeDataSupport(statCompositeType, statItemNames, statItemValues);
        } catch (Exception e) {
            e.printStackTrace();
            // should not happen;
            throw new RuntimeException(e);
        }
    }
}
