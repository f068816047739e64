/*
 * Convertible object that also supplies constructor parameter types and values, with shared empty
 * arrays for no-argument construction.
 */
package com.fensalor.mq.config;

public interface Constructable extends Convertible {
    public final static Class<?>[]      EmptyTypes = new Class<?>[0];
    public final static Object[]        EmptyParameters = new Object[0];
    
    Class<?>[]  getParameterTypes();
    
    Object[]    getParameters();
}
