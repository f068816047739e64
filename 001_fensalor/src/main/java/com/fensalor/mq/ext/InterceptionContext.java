/*
 * Minimal string-keyed get and put store holding arbitrary object values.
 */
package com.fensalor.mq.ext;

public interface InterceptionContext {
    Object get(String key);
    void   put(String key, Object value);
}
