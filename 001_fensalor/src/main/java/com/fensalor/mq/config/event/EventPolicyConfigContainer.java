/*
 * JAXB root for the mq-event-policy-config document, collecting every event policy into one list
 * that AbstractConfigContainer works on through the two accessor hooks.
 */
package com.fensalor.mq.config.event;

import com.fensalor.mq.config.base.AbstractConfigContainer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *
 * 事件策略容器
 */
@XmlRootElement(name = "mq-event-policy-config")
public class EventPolicyConfigContainer extends AbstractConfigContainer<EventPolicyConfig> {

    /**
     * The XML element name picks the concrete class when parsing. event-queue becomes
     * QueueEventPolicyConfig and event-client becomes ClientEventPolicyConfig, in document order.
     */
    @XmlElements({
        @XmlElement(name = "event-queue", type = QueueEventPolicyConfig.class),
        @XmlElement(name = "event-client", type = ClientEventPolicyConfig.class)
    })
    private List<EventPolicyConfig> cfgs = new ArrayList<EventPolicyConfig>();

    /**
     * Hands back the live field rather than a copy, so changes made through the container go
     * straight into this list.
     */
    protected List<EventPolicyConfig> getResourceConfigs() {
        return cfgs;
    }

    protected void setResourceConfigs(List<EventPolicyConfig> cfgs) {
        this.cfgs = cfgs;
    }
}
