/*
 * Interceptor specialization whose requests are Invocation objects, producing results of type R.
 */
package com.fensalor.mq.ext;

public interface DefaultInvocationInterceptor<R extends Object> extends Interceptor<Invocation, R> {

}
