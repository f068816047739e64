/*
 * Single-method callback whose invoke returns an untyped Object result.
 */
package com.fensalor.mq.ext;

public interface Invocation{

    Object invoke();
}
