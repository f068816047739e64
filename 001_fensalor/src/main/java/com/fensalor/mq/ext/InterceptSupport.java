/*
 * Contract for components that accept added interceptors of a bounded type E.
 */
package com.fensalor.mq.ext;

public interface InterceptSupport<E extends Interceptor<?,?>>{
	void addInterceptor(E interceptor);
}
