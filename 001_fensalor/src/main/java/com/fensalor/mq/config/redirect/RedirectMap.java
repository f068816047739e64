/*
 * One mapping from a pattern to a target, with the pattern also kept as a compiled regular
 * expression. The two-argument constructor and setPattern compile it at once. An instance that
 * JAXB builds through the no-argument constructor gets its regex on the first call of matches.
 */
package com.fensalor.mq.config.redirect;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 重定向的映射关系定义，即pattern到redirect之间的映射关系。
 */
@XmlAccessorType(XmlAccessType.NONE)
public class RedirectMap implements Serializable {

    /** 匹配模式。 */
    @XmlAttribute(required = true)
    private volatile String pattern;

    /** 重定向目标。 */
    @XmlAttribute(required = true)
    private volatile String redirect;

    /**
     * Stays null until compiled. The atomic reference means concurrent first calls of matches
     * store only one compiled pattern.
     */
    private AtomicReference<Pattern> regexPattern = new AtomicReference<Pattern>(null);

    public RedirectMap() {

    }

    public RedirectMap(String pattern, String redirect) {
        this.pattern = pattern;
        this.redirect = redirect;
        regexPattern.set(Pattern.compile(pattern));
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
        regexPattern.set(Pattern.compile(pattern));
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    /**
     * Reading the old target and writing the new one are separate steps; RedirectConfig calls this
     * under its own monitor.
     */
    public String replaceRedirect(String redirect) {
        String oldRedirect = this.redirect;
        this.redirect = redirect;
        return oldRedirect;
    }

    /**
     * 判断指定名称和本redirect是否匹配
     * 
     * @param name 待判断的名称。
     * @return 如果名称和本名称匹配，返回true;否则返回false。
     */
    public boolean matches(String name) {
        // The regex must match the whole name: order.* matches order.new but not my.order.
        regexPattern.compareAndSet(null, Pattern.compile(pattern));
        return regexPattern.get().matcher(name).matches();
    }

    @Override
    public String toString() {
        return String.format("redirect-map[pattern=%s,redirect=%s]", pattern, redirect);
    }

    private static final long serialVersionUID = -7484103592067681711L;
}
