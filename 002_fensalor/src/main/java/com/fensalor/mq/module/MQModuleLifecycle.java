/*
 * Listens to the server lifecycle, starting every module the registry returns after startup and
 * stopping them all before shutdown. Modules start in registry order. A failed start is logged,
 * and when exitOnError is set the JVM ends with status -101; otherwise the loop goes on to the
 * next module. The exitOnError flag comes from the listener attributes.
 */
package com.fensalor.mq.module;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.server.ServerLifeCycleListener;

import java.util.Properties;

/**
 * 随服务器启动和停止每一个MQ模块
 */
public class MQModuleLifecycle implements ServerLifeCycleListener {
    
    private static final Logger log = Logger.getLogger("mq.Modules");
    
    private boolean exitOnError;
    
    public MQModuleLifecycle() {
    }

    @Override
    public void addAttributes(Properties attributes) {
        // A missing key or any value but "true" in any case leaves exitOnError false.
        exitOnError = Boolean.parseBoolean(attributes.getProperty("exitOnError",Boolean.FALSE.toString()));
    }

    @Override
    public void afterStartup() {
        MQModuleRegistry rg = MQModuleRegistry.getInstance();
        MQModule[] modules = rg.getModules();
        for (MQModule module : modules) {
            try {
                module.start();
                log.log(Level2.INFO, "Module ["+module.getName()+"] Started");
            } catch (MQModuleException e) {
                if(exitOnError) {
                    log.log(Level2.ERROR, "Module ["+module.getName()+"] start error", e);
                    System.exit(-101);
                } else {
                    log.log(Level2.ERROR, "Module ["+module.getName()+"] start error", e);
                }
            }
        }
    }

    @Override
    public void beforeShutdown() {
        MQModuleRegistry rg = MQModuleRegistry.getInstance();
        MQModule[] modules = rg.getModules();
        for (MQModule module : modules) {
            // stop throws no checked exception, so every module is asked to stop even after
            // another one fails to start.
            module.stop();
        }
    }
}
