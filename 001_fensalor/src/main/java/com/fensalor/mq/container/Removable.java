/*
 * Declares a single remove operation that may throw any exception.
 */
package com.fensalor.mq.container;

public interface Removable  {
    public void remove() throws Exception;
}
