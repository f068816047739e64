/*
 * Static reflection helpers that call public methods by name and map boxed values to primitive
 * classes.
 */
package com.fensalor.mq.util;

/**
 * 一些反射工具
 */
public final class ReflectUtils {

    /**
     * Calls a one-argument public method such as a setter and returns obj for chaining; valType
     * must match the declared parameter type exactly, e.g. int.class rather than Integer.class for
     * a setPort(int).
     */
    public static <T> T setter(T obj, String method, Object val, Class<?> valType) throws Exception {
        return ReflectUtils.invoke(obj, method, new Object[] {val}, valType);
    }

    public static <T> T invoke(T obj, String methodName, Object[] val, Class<?>... ptype) throws Exception {
        java.lang.reflect.Method m = obj.getClass().getMethod(methodName, ptype);
        m.invoke(obj, val);
        return obj;
    }

    /**
     * Maps a wrapper object to its primitive class, for use as valType in setter; other objects
     * throw IllegalArgumentException.
     */
    public static Class<?> obj2ValClass(Object obj) {
        if (obj instanceof Integer)
            return int.class;
        if (obj instanceof Long)
            return long.class;
        if (obj instanceof Boolean)
            return boolean.class;
        if (obj instanceof Float)
            return float.class;
        if (obj instanceof Double)
            return double.class;
        if (obj instanceof Byte)
            return byte.class;
        if (obj instanceof Short)
            return short.class;
        if (obj instanceof Character)
            return char.class;
        throw new IllegalArgumentException("not value type:" + obj.getClass());
    }

}
