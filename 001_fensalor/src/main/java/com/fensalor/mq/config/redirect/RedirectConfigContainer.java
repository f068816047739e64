/*
 * Holds the redirect configs under the mq-redirect-config XML root. It adds two methods that look
 * up a router by type and name and edit its mapping list, and the router is created on the first
 * add.
 */
package com.fensalor.mq.config.redirect;

import com.fensalor.mq.config.base.AbstractConfigContainer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 消息重定向配置管理容器。
 */
@XmlRootElement(name = "mq-redirect-config")
@XmlAccessorType(XmlAccessType.NONE)
public final class RedirectConfigContainer extends AbstractConfigContainer<RedirectConfig> {

    @XmlElements({ @XmlElement(name = "redirect", type = RedirectConfig.class) })
    private List<RedirectConfig> cfgs = new ArrayList<RedirectConfig>();

    @Override
    protected List<RedirectConfig> getResourceConfigs() {
        return cfgs;
    }

    @Override
    protected void setResourceConfigs(List<RedirectConfig> cfgs) {
        this.cfgs = cfgs;
    }

    /**
     * 添加重定向的map关系，对应的重定向配置不存在时先创建它。
     * 
     * @param name 重定向名称
     * @param pattern 队列名称匹配模式
     * @param redirect 重定向的目标队列名称
     * @see #removeRedirectMap(String, String)
     */
    public synchronized void addRedirectMap(String name, String pattern, String redirect) {
        // Lookup and creation both run under the container's monitor, so two concurrent callers of
        // this method for a new name do not both add a config.
        RedirectConfig config = getConfig(RedirectConfig.TYPE, name);
        if (config == null) {
            config = new RedirectConfig(name);
            addConfig(config);
        }

        // The previous target that RedirectConfig returns on a replacement is dropped here.
        config.addRedirectMap(pattern, redirect);

    }

    /**
     * 移除指定重定向配置中某个匹配模式的映射关系。
     * 
     * @param name 重定向名称
     * @param pattern 队列名称匹配模式
     * @return 返回被移除的重定向目标，不存在时返回null
     */
    public synchronized String removeRedirectMap(String name, String pattern) {
        // An unknown router name gives null, the same result as an unknown pattern in a known
        // router.
        RedirectConfig config = getConfig(RedirectConfig.TYPE, name);
        if (config != null) {
            return config.reomveDirectMap(pattern);
        }
        return null;
    }

}
