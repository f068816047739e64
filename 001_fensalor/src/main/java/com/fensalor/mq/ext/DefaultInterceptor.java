/*
 * Interceptor specialization whose requests are InterceptionContext instances, producing results
 * of type R.
 */
package com.fensalor.mq.ext;

public interface DefaultInterceptor<R extends Object> extends Interceptor<InterceptionContext, R> {

}
