/*
 * Holds server-wide constants: two integer size defaults and the name of the undeliverable-message
 * queue.
 */
package com.fensalor.mq;

public interface MQServerConstants {
	public static final int DEFAULT_FRAGMENT_SIZE = 65536;
	public static final int DEFAULT_COMPRESSION_SIZE = 1048576;
	public static final String UNDELIVERABLE_QUEUE = "SYSTEM.DEAD_LETTER";
}
