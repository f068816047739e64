/*
 * Record-store settings for the DBM backend, carrying only the inherited store directory with
 * "store/record/dbm" as its default. Its name is the type "DBM", so the inherited mergeToMe
 * accepts only configs named "DBM".
 */
package com.fensalor.mq.config.record;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 基于DBM检索的持久化。
 */
@XmlAccessorType(XmlAccessType.NONE)
public final class DBMRecordStoreConfig extends RecordStoreConfig {

    public Object getType() {
        return PERSISTENT_TYPE;
    }

    public Map<String, Object> toAttributeList() {
        return super.toAttributeList();
    }

    public DBMRecordStoreConfig() {
        storeDir = DEF_STORE_DIR;
    }

    /**
     * Returns null when CloneNotSupportedException is thrown.
     */
    @Override
    public DBMRecordStoreConfig clone() {
        try {
            return (DBMRecordStoreConfig)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /** 持久化类型-DBM。 */
    public static final String PERSISTENT_TYPE = "DBM";
    /** 默认的存储路径。 */
    public static final String DEF_STORE_DIR = "store/record/dbm";

    private static final long serialVersionUID = -4929247036057387154L;

}
