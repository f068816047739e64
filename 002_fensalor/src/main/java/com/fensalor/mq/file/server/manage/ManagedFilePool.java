/*
 * Acts as the JMX wrapper shared by local and remote file pools. Attribute getters and setters
 * read and write the pool config, and statistics and unit operations are forwarded to the running
 * FilePool. Each setter changes the config and emits an attribute change notification only when
 * the value differs, so writing an equal value is silent. The FilePool reference stays null until
 * a subclass's start calls setPool, so the forwarding methods depend on the pool having been
 * started at least once. Statistics are exposed as open-type CompositeData, built from a type
 * created once per class.
 */
package com.fensalor.mq.file.server.manage;

import com.fensalor.mq.config.file.FilePoolConfig;
import com.fensalor.mq.config.file.PoolType;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.file.FileTransportInfo;
import com.fensalor.mq.file.server.FileTransportService;
import com.fensalor.mq.file.server.pool.FilePool;
import com.fensalor.mq.file.server.stats.FilePoolStats;
import com.fensalor.mq.file.server.stats.FilePoolUnitStats;
import com.fensalor.mq.resource.ManagedResource;
import com.fensalor.mq.resource.ResourceManager;

import java.util.List;

import javax.management.j2ee.statistics.Stats;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public abstract class ManagedFilePool<T extends FilePoolConfig> extends ManagedResource<T> implements ManagedFilePoolMBean<T> {

    /**
     * Set through setPool by the subclasses, which also keep their own typed reference to the same
     * pool.
     */
    private FilePool pool;
    /**
     * Taken from the FileTransportService singleton when the MBean is constructed.
     */
    protected FileTransportService ftService = FileTransportService.getInstance();

    protected ManagedFilePool(PoolType type, ResourceManager manager, T config) {
        // The resource type string is always FilePool, and the pool type is passed alongside it as
        // a string.
        super(ResourceType.FilePool.toString(), type.toString(), manager, config);
    }

    public long getMaxSize() {
        return config.getMaxSize();
    }

    public void setMaxSize(long newMaxSize) {
        long oldMaxSize = config.getMaxSize();
        if (oldMaxSize != newMaxSize) {
            config.setMaxSize(newMaxSize);
            sendAttributeChangeNotification("MaxSize", oldMaxSize, newMaxSize);
        }
    }

    public int getBlocking() {
        return config.getBlocking();
    }

    public void setBlocking(int newBlocking) {
        int oldBlocking = config.getBlocking();
        if (oldBlocking != newBlocking) {
            config.setBlocking(newBlocking);
            sendAttributeChangeNotification("Blocking", oldBlocking, newBlocking);
        }
    }

    public int getMsgSize() {
        return config.getMessageSize();
    }

    public void setMsgSize( int newMsgSize) {
        // The old size is widened to long only for the comparison and the notification value; the
        // same holds for the cache size below.
        long oldMsgSize = config.getMessageSize();
        if (oldMsgSize != newMsgSize) {
            config.setMessageSize(newMsgSize);
            sendAttributeChangeNotification("MessageSize", oldMsgSize, newMsgSize);
        }
    }

    public int getCacheSize() {
        return config.getCacheSize();
    }

    public void setCacheSize( int newCacheSize) {
        long oldCacheSize = config.getCacheSize();
        if (oldCacheSize != newCacheSize) {
            config.setCacheSize(newCacheSize);
            sendAttributeChangeNotification("CacheSize", oldCacheSize, newCacheSize);
        }
    }

    public Stats getStats() {
        return pool.getStats();
    }

    public FilePool getFilePool() {
        return pool;
    }

    void setPool(FilePool pool) {
        this.pool = pool;
    }

    /**
     * Built once at class load. STAT_ITEMNAMES serves as both the item names and the descriptions,
     * and every item is typed LONG.
     */
    private static final CompositeType statCompositeType;
    static {
        try {
            final OpenType[] statItemTypes = new OpenType[STAT_ITEMNAMES.length];
            for (int i = 0; i < statItemTypes.length; i++) {
                statItemTypes[i] = SimpleType.LONG;
            }
            statCompositeType = new CompositeType("FilePoolStats", "File pool statistics", STAT_ITEMNAMES, STAT_ITEMNAMES, statItemTypes);
        } catch (OpenDataException e) {
            // An OpenDataException here makes the class fail to load, instead of leaving the
            // composite type null.
            throw new ExceptionInInitializerError(e);
        }
    }

    private CompositeData getStatsData(FilePoolStats stats) {
        // Values must follow the order of STAT_ITEMNAMES because CompositeDataSupport pairs names
        // with values by position. Each value must also be a long, or the constructor throws.
        final Object[] statValues = {
            stats.getFileRangeCurrent(),
            stats.getPoolSpaceRangeCurrent(),
            stats.getFileRangeMax(),
            stats.getPoolSpaceRangeMax(),
            stats.getFileRangeMix(),
            stats.getPoolSpaceRangeMin()
        };
        try {
            return new CompositeDataSupport(statCompositeType, STAT_ITEMNAMES, statValues);
        } catch (OpenDataException e) {
            // The checked OpenDataException is rethrown unchecked, so JMX callers see a runtime
            // failure.
            throw new RuntimeException(e );
        }
    }

    public CompositeData getStatsData() {
        return getStatsData(pool.getStats());
    }

    public CompositeData getUnitStatsData(String name) {
        FilePoolUnitStats stats = pool.getUnitStats(name);
        // An unknown unit name yields null rather than an exception.
        return stats != null ? stats.getStatsData() : null;
    }

    public long getPoolCurSize() {
        return pool.getPoolCurSize();
    }

    public boolean removeFileUnit(String name) throws Exception {
        // Returns the pool's own answer on whether a unit by that name was deleted.
        return pool.deleteUnit(name);
    }

    public void clearFilePool() throws Exception {
        pool.deleteUnits();
    }

    public List<FileTransportInfo> listFilePoolUnits() {
        return pool.getUnitsInfos();
    }

}
