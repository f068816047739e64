/*
 * Holds the queue redirect rules loaded from config/mq_redirect.xml and answers redirect lookups.
 * Management calls can add or remove rules, and the whole rule set is written back to the file
 * after each change. Rules are parsed when the service starts, and lookups use the rule whose id
 * equals the router name. The last constructed instance is published through a static field for
 * code that has no reference to it.
 */
package com.fensalor.mq.redirect;

import com.fensalor.mq.config.redirect.RedirectConfig;
import com.fensalor.mq.config.redirect.RedirectConfigContainer;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.server.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * 队列重定向的管理。
 * <p>
 * 处理重定向定义，持有全体重定向映射信息，提供重定向查询和更新。
 */
public class RedirectMapManager extends MQManager implements RedirectMapManagerMBean {
    //MQ容器中重定向定义的配置文件名
    private static final String MQ_CONFIG_FILE = "config/mq_redirect.xml";
    private static final String TMP_CONFIG_FILE = "config/mq_redirect.tmp";
    
    private final RedirectConfigContainer config = new RedirectConfigContainer();
    private final File configFile;
    
    /**
     * Declared volatile so that the instance set in the constructor is visible to threads that
     * later call getInstance; it stays null until construction.
     */
    private static volatile RedirectMapManager instance;

    public RedirectMapManager() {
        super("RedirectMapManager");
        configFile = Config.getFile(MQ_CONFIG_FILE);
        instance = this;
    }
    
    public static RedirectMapManager getInstance() {
        return instance;
    }

    /**
     * 解析并保存重定向的配置定义
     */
    private void parseConfig() throws Exception {
        // A missing path or a directory is rejected before parsing, so startService fails.
        if (!configFile.exists() || !configFile.isFile())
            throw new IllegalArgumentException("Failed to find the mq-processer configuration file:" +
                configFile.getAbsolutePath());
        //解析重定向的配置
        config.parse(configFile);
    }
    
    /**
     * 更新重定向的配置定义
     */
    private synchronized boolean saveConfig() throws Exception {
    	// 首先将重定向的配置写到新文件中
        File tmp = Config.getFile(TMP_CONFIG_FILE);
        // Writing to a temporary file first and then moving it means that if save throws, the
        // original file is left untouched.
        config.save(tmp);
        
    	// 然后用新文件替换原文件
        boolean ok = true;
        try {
            Files.move(tmp.toPath(), configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            ok = false;
        }
        // A failed move only logs a warning and returns false; the in-memory rules already hold
        // the change.
        if (!ok) log.warning("can not re-write the mq-redirect configuration file.");
        
        return ok;
    }
    
    @Override
    protected ObjectName getObjectName(MBeanServer _server, ObjectName name) throws Exception {
        return RedirectMapManagerMBean.OBJECT_NAME;
    }

    @Override
    protected void startService() throws Exception {
        parseConfig();
    }

    /**
     * 添加一条重定向配置定义
     */
    @Override
    public void addRedirectMap(String description, String path, String target) throws Exception {
        config.addRedirectMap(description, path, target);
        saveConfig();
    }

    /**
     * 根据给定的标识获取重定向配置定义
     * 
     * @param id 重定向定义的标识
     * @return 给定标识的重定向配置定义
     */
    @Override
    public RedirectConfig getRedirctConfig(String id) {
        return config.getConfig("Redirect-Rule", id);
    }

    /**
     * 获取全部重定向配置定义
     */
    @Override
    public Collection<RedirectConfig> getRedirectMaps() {
        // Returns a new list, so callers can add to or remove from it without changing the
        // container's map.
        return new ArrayList<RedirectConfig>(config.getConfigs("Redirect-Rule").values());
    }

    /**
     * 根据给定的标识移除重定向配置定义
     * 
     * @param id 重定向定义的标识
     * @return true表示移除成功，否则返回false
     */
    @Override
    public boolean removeRedirctMap(String id) throws Exception {
        boolean ok = (config.removeConfig("Redirect-Rule", id) != null);
        // The file is rewritten even when no rule with that id existed.
        saveConfig();
        return ok;
    }

    /**
     * 针对指定的重定向定义，移除一条重定向队列规则
     */
    @Override
    public boolean removeRedirectMap(String destination, String target) throws Exception {
        boolean ok = (config.removeRedirectMap(destination, target) != null);
        saveConfig();
        return ok;
    }

    /**
     * 检查指定的队列是否存在重定向
     * 
     * @param routerName 路由地址
     * @param qName 队列名称
     * @return 存在则返回重定向目标
     */
    public String redirect(String routerName, String qName) {
        RedirectConfig rCfg = getRedirctConfig(routerName);
        if (null != rCfg) {
            // redirect("R2", "Q1") takes the rule with id R2 and returns whatever queue name its
            // findMatch gives for Q1, or null when no rule has that id.
            return rCfg.findMatch(qName);
        } else {
            return null;
        }
    }
}
