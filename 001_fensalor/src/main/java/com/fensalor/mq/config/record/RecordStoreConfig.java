/*
 * Base for record-store settings, holding the store directory that each backend has. A subclass
 * supplies getType, and getName reuses that type string, so merging matches configs by backend
 * kind rather than by a separate name.
 */
package com.fensalor.mq.config.record;

import com.fensalor.mq.config.Validater;
import com.fensalor.mq.config.base.BaseConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * 消息存储器配置。
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class RecordStoreConfig implements BaseConfig {

    @XmlElement
    protected String storeDir;

    protected RecordStoreConfig() {
    }

    /**
     * The cast expects each subclass to return a String from getType, as BDB and DBM do. The name
     * cannot be set on its own.
     */
    @Override
    public String getName() {
        return (String)getType();
    }

    public String getStoreDir() {
        return storeDir;
    }

    public void setStoreDir(String storeDir) {
        this.storeDir = storeDir;
    }

    /**
     * Returns a new mutable map so that subclasses can add their own keys, as the BDB config does.
     */
    public Map<String, Object> toAttributeList() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("StroeDir", storeDir);
        return map;
    }

    public void validate() throws Exception {
        Validater.validateNotEmpty(storeDir, "StoreDir");
    }

    /**
     * Only storeDir is copied here. A config whose type name differs, such as a BDB config merged
     * into a DBM one, raises IllegalArgumentException.
     */
    public void mergeToMe(BaseConfig config) throws IllegalArgumentException {
        if (config instanceof RecordStoreConfig && getName().equals(config.getName())) {
            RecordStoreConfig other = (RecordStoreConfig)config;
            this.storeDir = other.storeDir;
        } else {
            throw new IllegalArgumentException("Illegal type or name,expected type is "
                    + getClass().getSimpleName() + " and actual is "
                    + config.getClass().getSimpleName() + ",expected name is " + getName()
                    + " and actual is " + config.getName() + ".");
        }
    }

    /** 不使用持久化。 */
    public static final String PERSISTENT_NON = "NON";
    /** 使用DBM。 */
    public static final String PERSISTENT_DBM = "DBM";
    /** 使用BDB。 */
    public static final String PERSISTENT_BDB = "BDB";

    private static final long serialVersionUID = -7222673756456137581L;
}
