/*
 * Holds one named message-processor setting: a process kind, a target queue and a flag for
 * dropping a message on error, all read from XML by JAXB through the annotated fields. validate
 * checks the settings, mergeToMe copies in another config of the same name, and getType and
 * toAttributeList describe the config to the code that manages it.
 */
package com.fensalor.mq.config.processer;

import com.fensalor.mq.config.Validater;
import com.fensalor.mq.config.base.BaseConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * 消息处理器配置。
 * 
 * @see ProcesserConfigContainer
 */
@XmlAccessorType(XmlAccessType.NONE)
public final class ProcesserConfig implements BaseConfig {

    /** 消息处理器名称。 */
    @XmlElement(required = true)
    private String name;

    /**
     * 处理类型。
     * 
     * @see #PROCESS_REDIRECT
     */
    @XmlElement(required = true)
    private String process;

    /** 目标队列名称。 */
    @XmlElement(required = true)
    private String targetQueue;

    /** 是否在发生错误时丢弃消息，默认为false。 */
    @XmlElement
    private boolean discardWhenExc = DEF_DISCARD_WHEN_EXC;

    /**
     * Leaves discardWhenExc at its field default, DEF_DISCARD_WHEN_EXC, which is false.
     */
    public ProcesserConfig(String name, String process, String targetQueue) {
        this.name = name;
        this.process = process;
        this.targetQueue = targetQueue;
    }

    /**
     * JAXB needs this no-argument constructor to create the object before it fills the annotated
     * fields.
     */
    public ProcesserConfig() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getTargetQueue() {
        return targetQueue;
    }

    public void setTargetQueue(String targetQueue) {
        this.targetQueue = targetQueue;
    }

    public boolean isDiscardWhenExc() {
        return discardWhenExc;
    }

    public void setDiscardWhenExc(boolean discardWhenExc) {
        this.discardWhenExc = discardWhenExc;
    }

    /**
     * Builds a new HashMap on each call, so callers may change it. It holds only the three
     * processing settings under the keys shown, not the name.
     */
    public Map<String, Object> toAttributeList() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("Process", process);
        map.put("targetQueue", targetQueue);
        map.put("DiscardWhenExc", discardWhenExc);
        return map;
    }

    /**
     * The checks run in order, so an empty name is reported before any other problem. The process
     * value is then checked against PROCESS_REDIRECT, and a value that validateAny rejects ends in
     * an Exception that names it.
     */
    public void validate() throws Exception {
        Validater.validateNotEmpty(name, "Name");
        Validater.validateNotEmpty(process, "Process");
        Validater.validateNotEmpty(targetQueue, "Target Queue");
        if (!Validater.validateAny(process, PROCESS_REDIRECT)) {
            throw new Exception("Unsupported process:" + process);
        }
    }

    public Object getType() {
        return TYPE;
    }

    /**
     * Copies every field except the name, which must already match. The receiver's name must be
     * non-null because equals is called on it. A config of another class or name raises
     * IllegalArgumentException naming both.
     */
    public void mergeToMe(BaseConfig cfg) throws IllegalArgumentException {
        if (cfg instanceof ProcesserConfig && name.equals(cfg.getName())) {
            ProcesserConfig other = (ProcesserConfig)cfg;
            this.discardWhenExc = other.discardWhenExc;
            this.process = other.process;
            this.targetQueue = other.targetQueue;
        } else {
            throw new IllegalArgumentException("Illegal type or name,expected type is "
                    + getClass().getSimpleName() + " and actual is "
                    + cfg.getClass().getSimpleName() + ",expected name is " + name
                    + " and actual is " + cfg.getName() + ".");
        }
    }

    /** 处理类型-转发。 */
    public static final String PROCESS_REDIRECT = "redirect";
    /** 默认是否在发生错误时丢弃消息。 */
    public static final boolean DEF_DISCARD_WHEN_EXC = false;
    /** 消息处理器的配置类型。 */
    public static final String TYPE = "Processer";

    private static final long serialVersionUID = 3471576626547114862L;
}
