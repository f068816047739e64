/*
 * Wraps the list of processor configs as the mq-processer-config XML root, with each entry a
 * processer element, and hands that list to AbstractConfigContainer through the two overrides.
 */
package com.fensalor.mq.config.processer;

import com.fensalor.mq.config.base.AbstractConfigContainer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 消息处理器配置管理容器。
 * 
 * @see AbstractConfigContainer
 * @see ProcesserConfig
 */
@XmlRootElement(name = "mq-processer-config")
@XmlAccessorType(XmlAccessType.NONE)
public final class ProcesserConfigContainer extends AbstractConfigContainer<ProcesserConfig> {

    /** 持有的消息处理器配置列表。 */
    @XmlElements(@XmlElement(name = "processer", type = ProcesserConfig.class))
    private List<ProcesserConfig> cfgs = new ArrayList<ProcesserConfig>();

    @Override
    protected List<ProcesserConfig> getResourceConfigs() {
        // Returns the field itself, so the base class works on the same entries that JAXB fills.
        return cfgs;
    }

    @Override
    protected void setResourceConfigs(List<ProcesserConfig> cfgs) {
        this.cfgs = cfgs;
    }
}
