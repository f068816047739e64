/*
 * Contract for storing and fetching interceptors under a key K.
 */
package com.fensalor.mq.ext;

public interface RandomInterceptSupport<K,E extends Interceptor<?,?>> {
	void putInterceptor(K key,E interceptor);
	E getInterceptor(K key);
}
