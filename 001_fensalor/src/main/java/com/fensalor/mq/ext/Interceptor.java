/*
 * Serializable contract where intercepted gives a yes-or-no answer for a request, and intercept
 * turns it into R and may throw.
 */
package com.fensalor.mq.ext;

import java.io.Serializable;

public interface Interceptor<E,R>extends Serializable{
    boolean intercepted(E request);
    R intercept(E request) throws Exception;
}
