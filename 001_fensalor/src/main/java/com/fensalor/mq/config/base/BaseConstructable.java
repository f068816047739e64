/*
 * Default Constructable base: subclasses supply only the class name, and get a null object name,
 * no constructor parameters and a new empty attribute map on each call.
 */
package com.fensalor.mq.config.base;

import com.fensalor.mq.config.Constructable;

import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;

public abstract class BaseConstructable implements Constructable {
    @Override
    public abstract String getClazz();

    @Override
    public ObjectName getObjectName() {
    	return null;
    }
    
    @Override
    public Class<?>[] getParameterTypes() {
        return EmptyTypes;
    }
    
    @Override
    public Object[] getParameters() {
        return EmptyParameters;
    }
    
    @Override
    public Map<String , Object> toAttributeList() {
        return new HashMap<String , Object>();
    }
}
