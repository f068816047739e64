/*
 * Implemented by objects that give back held resources, such as pooled arrays, when release is
 * called.
 */
package com.fensalor.mq.remote.util.databuffer;

public interface IReleaseable {
    void release();
}
