package com.fensalor.mq.record;

/**
 * Record Interface definition
 */
public interface Record extends Comparable<Record>{

	/**
	 * Key to ByteArray
	 * */
	byte [] key2ByteArray();

	/**
	 * Value to ByteArray
	 * */
	byte[] value2ByteArray();
}
