/*
 * Holds the record-store configs under the mq-record-store-config XML root. JAXB reads record-bdb
 * elements as BDB configs and record-dbm elements as DBM configs into one list.
 */
package com.fensalor.mq.config.record;

import com.fensalor.mq.config.base.AbstractConfigContainer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 消息存储管理容器。
 */
@XmlRootElement(name = "mq-record-store-config")
@XmlAccessorType(XmlAccessType.NONE)
public final class RecordStoreConfigContainer extends AbstractConfigContainer<RecordStoreConfig> {

    /**
     * When marshalling, JAXB picks each element name from the entry's runtime class, so the list
     * may mix both kinds.
     */
    @XmlElements({
                    @XmlElement(name = "record-bdb", type = BDBRecordStoreConfig.class),
                    @XmlElement(name = "record-dbm", type = DBMRecordStoreConfig.class) })
    private List<RecordStoreConfig> cfgs = new ArrayList<RecordStoreConfig>();

    @Override
    protected List<RecordStoreConfig> getResourceConfigs() {
        return cfgs;
    }

    @Override
    protected void setResourceConfigs(List<RecordStoreConfig> cfgs) {
        this.cfgs = cfgs;
    }
}
