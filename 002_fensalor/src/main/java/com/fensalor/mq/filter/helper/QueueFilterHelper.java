/*
 * A final class with only a private constructor, so it can be neither instantiated nor subclassed.
 */
package com.fensalor.mq.filter.helper;

public final class QueueFilterHelper {

	private QueueFilterHelper() {
		
	}

}
