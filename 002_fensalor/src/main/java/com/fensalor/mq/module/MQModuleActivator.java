package com.fensalor.mq.module;

/**
 *  Module activator like JEE servlet, will call by container
 *  when start init module.
 *
 */
public interface MQModuleActivator {

    /** will call this method in module dependence startup */
    void startup() throws MQModuleException;
    
    /** will call this method when server shutdown */
    void shutdown();
    
}
