/*
 * Declares an empty abstract generic base that implements MessageFilter for subclasses.
 */
package com.fensalor.mq.filter;

public abstract class MessageFilterDecorator<T> implements MessageFilter {
	
}
