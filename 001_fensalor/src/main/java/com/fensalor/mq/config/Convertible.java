/*
 * Describes a configured object by name, attribute map, JMX object name and class name.
 */
package com.fensalor.mq.config;

import java.util.Map;

import javax.management.ObjectName;

public interface Convertible {
    String getName();
    
    Map<String , Object>    toAttributeList();
    
    ObjectName              getObjectName();
    
    String                  getClazz();
}
