/*
 * Null-safe emptiness checks for object and byte arrays, plus a formatter that prints bytes as
 * signed decimals, e.g. {1,-2} gives "[1,-2]".
 */
package com.fensalor.mq.util;

public final class ArrayUtils {

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
	
	public static boolean isEmpty(byte[] array){
		return array == null || array.length == 0;
	}

	public static String toString(byte[] bytes){
		if(isEmpty(bytes))
			return "[]";
		
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for(int i=0; i<bytes.length; i++){
			sb.append(bytes[i]).append(",");
		}
		// Drops the trailing comma; the empty case returned earlier, so at least one comma is
		// present.
		sb.deleteCharAt(sb.length()-1);
		sb.append("]");
		return sb.toString();
	}
	
}
