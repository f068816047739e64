/*
 * Record-store settings for the BDB backend, adding a cache size and a no-sync write flag to the
 * inherited store directory. Its name and type are both "BDB", which mergeToMe relies on. The
 * constructor puts the default directory in place before JAXB or a setter can change it.
 */
package com.fensalor.mq.config.record;

import com.fensalor.mq.config.base.BaseConfig;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * 基于BDB的持久化配置。
 */
@XmlAccessorType(XmlAccessType.NONE)
public final class BDBRecordStoreConfig extends RecordStoreConfig {

    /**
     * Defaults to 2048. JAXB writes this field directly, so the MIN_CACHE_SIZE floor applies only
     * through setCacheSize.
     */
    @XmlElement
    private int cacheSize = DEF_CACHE_SIZE;

    @XmlElement
    private boolean txnWriteNoSync = DEF_TXN_WRITE_NOSYNC;

    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * A value under 512 is not raised to the minimum but becomes 2048: 100 gives 2048, while 512
     * stays 512.
     */
    public void setCacheSize(int cacheSize) {
        if (cacheSize < MIN_CACHE_SIZE) {
            cacheSize = DEF_CACHE_SIZE;
        }

        this.cacheSize = cacheSize;
    }

    public boolean isTxnWriteNoSync() {
        return txnWriteNoSync;
    }

    public void setTxnWriteNoSync(boolean txnWriteNoSync) {
        this.txnWriteNoSync = txnWriteNoSync;
    }

    public Object getType() {
        return PERSISTENT_TYPE;
    }

    public Map<String, Object> toAttributeList() {
        Map<String, Object> map = super.toAttributeList();
        map.put("CacheSize", cacheSize);
        map.put("TxnWriteNoSync", txnWriteNoSync);
        return map;
    }

    public BDBRecordStoreConfig() {
        storeDir = DEF_STORE_DIR;
    }

    /**
     * Copies the fields through Object.clone; every field in this class and its parent is a
     * String, int or boolean. Returns null when CloneNotSupportedException is thrown.
     */
    @Override
    public BDBRecordStoreConfig clone() {
        try {
            return (BDBRecordStoreConfig)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * The outer check accepts only BDB configs named "BDB". super.mergeToMe repeats the check and
     * copies storeDir, and then the two BDB fields are copied.
     */
    public void mergeToMe(BaseConfig config) throws IllegalArgumentException {
        if (config instanceof BDBRecordStoreConfig && getName().equals(config.getName())) {
            super.mergeToMe(config);
            BDBRecordStoreConfig bdbConfig = (BDBRecordStoreConfig)config;
            this.cacheSize = bdbConfig.cacheSize;
            this.txnWriteNoSync = bdbConfig.txnWriteNoSync;
        } else {
            throw new IllegalArgumentException("Illegal type or name,expected type is "
                    + getClass().getSimpleName() + " and actual is "
                    + config.getClass().getSimpleName() + ",expected name is " + getName()
                    + " and actual is " + config.getName() + ".");
        }
    }

    /** 持久化类型-BDB。 */
    public static final String PERSISTENT_TYPE = "BDB";
    /** 默认的数据库cache大小。 */
    public static final int DEF_CACHE_SIZE = 2048;

    /** 数据库cache的最小值，小于它时使用默认值。 */
    public static final int MIN_CACHE_SIZE = 512;
    /** 默认是否进行非同步写入操作。 */
    public static final boolean DEF_TXN_WRITE_NOSYNC = true;
    /** 默认的存储路径。 */
    public static final String DEF_STORE_DIR = "store/record/bdb";

    private static final long serialVersionUID = -8025947244518855993L;

}
