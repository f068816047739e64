/*
 * Abstract base for event policies, holding the two values every policy needs: a name that
 * identifies it and the destination events are sent to. validate requires both to be non-empty
 * through Validater. toAttributeList and mergeToMe are built to be extended, with subclasses
 * calling super and then adding or copying their own fields.
 */
package com.fensalor.mq.config.event;

import com.fensalor.mq.config.Validater;
import com.fensalor.mq.config.base.BaseConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 *
 * 事件策略
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class EventPolicyConfig implements BaseConfig {

    private static final long serialVersionUID = 1517535247577631901L;

    /**
     * Required in XML, and it is the identity key: every mergeToMe in this hierarchy refuses a
     * source whose name is not equal to this one.
     */
    @XmlElement(required = true)
    protected String name;
    
    @XmlElement(required = true)
    protected String eventDestination;

    public String getEventDestination() {
        return eventDestination;
    }

    public void setEventDestination(String eventDestination) {
        this.eventDestination = eventDestination;
    }


    protected EventPolicyConfig() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns a new mutable raw HashMap on each call, so subclasses can put extra keys into the
     * map they get back from super.
     */
    public Map<String, Object> toAttributeList() {
        Map map = new HashMap();
        map.put("Name", name);
        map.put("EventDestination", eventDestination);
        return map;
    }

    public void validate() throws Exception {
        Validater.validateNotEmpty(name, "Name");
        Validater.validateNotEmpty(eventDestination, "EventDestination");
    }

    /**
     * Only eventDestination is copied. The name is left alone because the check has just shown the
     * two names are equal.
     */
    public void mergeToMe(BaseConfig config) throws IllegalArgumentException {
        if (!(config instanceof EventPolicyConfig)
                || !name.equals(config.getName())) {
            throw new IllegalArgumentException("Illegal type or name,"
                    + "expected type is " + getClass().getSimpleName()
                    + " and actual is " + config.getClass().getSimpleName()
                    + ",expected name is " + name + " and actual is "
                    + config.getName() + ".");
        }
        EventPolicyConfig evenCfg = (EventPolicyConfig) config;
        this.eventDestination = evenCfg.eventDestination;

    }
}
