/*
 * A named router that holds an ordered list of mappings from pattern to queue. Entries are added,
 * replaced and removed by exact pattern text, while findMatch treats each pattern as a regular
 * expression and returns the target of the first match in insertion order. The list methods and
 * mergeToMe lock on the config instance. mergeToMe first takes a snapshot of the other config,
 * then replaces this list in one locked step.
 */
package com.fensalor.mq.config.redirect;

import com.fensalor.mq.config.Validater;
import com.fensalor.mq.config.base.BaseConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * 消息重定向配置。
 */
@XmlAccessorType(XmlAccessType.NONE)
public class RedirectConfig implements BaseConfig {

    /** 重定向名称。 */
    @XmlAttribute(name = "router", required = true)
    private String name;

    /**
     * The list is final and only changed through the synchronized methods, although clear does
     * not take the lock.
     */
    @XmlElements({ @XmlElement(name = "map", type = RedirectMap.class) })
    private final List<RedirectMap> maps = new ArrayList<RedirectMap>();

    public RedirectConfig(String name) {
        this.name = name;
    }

    public RedirectConfig() {

    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Object getType() {
        return TYPE;
    }

    @Override
    public Map<String, Object> toAttributeList() {
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("Name", name);
        return attrs;
    }

    @Override
    public void validate() throws Exception {
        Validater.validateNotEmpty(name, "Name");
    }

    /**
     * 添加重定向的map关系，已存在相同匹配模式时替换其重定向目标。
     * 
     * @param pattern 队列名称匹配模式
     * @param redirect 重定向的目标队列名称
     * @return 替换时返回原来的重定向目标，否则返回redirect
     * @see #reomveDirectMap(String)
     */
    public synchronized String addRedirectMap(String pattern, String redirect) {

        // Patterns are compared as text, not by regex meaning. Adding ("a.*", "q1") returns "q1";
        // adding ("a.*", "q2") then replaces the target in place, keeps the entry's position and
        // returns "q1".
        for (RedirectMap map : maps) {
            if (map.getPattern().equals(pattern)) {
                return map.replaceRedirect(redirect);
            }
        }

        // New patterns go to the end of the list, which gives them lower priority in findMatch
        // than older ones.
        maps.add(new RedirectMap(pattern, redirect));
        return redirect;
    }

    /**
     * 移除指定匹配模式的映射关系。
     * 
     * @param pattern 队列名称匹配模式
     * @return 返回被移除的重定向目标，不存在时返回null
     */
    public synchronized String reomveDirectMap(String pattern) {
        // An iterator is used so the entry can be removed during the scan. Only the first entry
        // with that pattern is removed.
        Iterator<RedirectMap> it = maps.iterator();
        while (it.hasNext()) {
            RedirectMap map = it.next();
            if (map.getPattern().equals(pattern)) {
                it.remove();
                return map.getRedirect();
            }
        }
        return null;
    }

    /**
     * 根据匹配模式获取对应的重定向目标。
     * 
     * @param pattern 队列名称匹配模式
     * @return 返回重定向目标，不存在时返回null
     */
    public synchronized String getRedirectMap(String pattern) {
        for (RedirectMap redirect : maps) {
            if (redirect.getPattern().equals(pattern)) {
                return redirect.getRedirect();
            }
        }
        return null;
    }

    /**
     * 获取所有重定向映射关系。
     * 
     * @return 返回映射表列表的副本。
     */
    public synchronized List<RedirectMap> getRedirectMaps() {
        // The copy is made under the lock, so callers can iterate it without holding the monitor.
        return new ArrayList<RedirectMap>(maps);
    }

    /**
     * 找出匹配模式和指定队列名称匹配的目标队列名称。<br>
     * 如果存在多个匹配时，以先创建的为准。
     * 
     * @param pattern 待匹配的队列名称
     * @return 返回匹配的目标队列名称，没有匹配时返回null
     */
    public synchronized String findMatch(String pattern) {
        // The regex must match the whole name, and entries are tried in list order. With patterns
        // order\..* mapped to A and then .* mapped to B, the name order.new yields A and user
        // yields B. An empty list or no match gives null.
        for (RedirectMap redirect : maps) {
            if (redirect.matches(pattern)) {
                return redirect.getRedirect();
            }
        }
        return null;
    }

    /**
     * 清除内部的所有映射关系。
     */
    public void clear() {
        maps.clear();
    }

    /**
     * The other config's RedirectMap objects are shared rather than copied, and the list is
     * replaced while holding the lock.
     */
    @Override
    public void mergeToMe(BaseConfig cfg) throws IllegalArgumentException {
        if (cfg instanceof RedirectConfig && name.equals(cfg.getName())) {
            RedirectConfig other = (RedirectConfig)cfg;
            // The snapshot is taken under the other config's lock, which is released before this
            // config's lock is taken. The two monitors are never held together, so two configs
            // merging into each other cannot deadlock.
            List<RedirectMap> copy = other.getRedirectMaps();
            synchronized (this) {
                maps.clear();
                maps.addAll(copy);
            }
        } else {
            throw new IllegalArgumentException("Illegal type or name,expected type is "
                    + getClass().getSimpleName() + " and actual is "
                    + cfg.getClass().getSimpleName() + ",expected name is " + name
                    + " and actual is " + cfg.getName() + ".");
        }

    }

    /** 重定向配置的配置类型。 */
    public static final String TYPE = "Redirect-Rule";

    private static final long serialVersionUID = 7003050329670595689L;
}
