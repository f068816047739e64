package com.fensalor.mq.util;

import java.util.Map;

/**
 * Reads typed values from a key/value map whose values may be objects or their text.
 */
public class KeyValuesUtils {
	private final Map<Object, Object> map;

	public KeyValuesUtils(Map<Object, Object> map) {
		this.map = map;
	}

	public Object getValue(String key) {
		return getValue(map, key);
	}

	/**
	 * A missing value gives def; a Boolean is taken as is, other values by their text.
	 */
	public boolean getValue(String key, boolean def) {
		Object value = getValue(map, key);
		if (value == null) {
			return def;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Only "true" in any case gives true; other text such as "yes" or "1" gives false, not
		// def.
		return Boolean.parseBoolean(value.toString().trim());
	}

	/**
	 * A missing value gives def; a Number is taken as is, other values by their text.
	 */
	public int getValue(String key, int def) {
		Object value = getValue(map, key);
		if (value == null) {
			return def;
		}
		if (value instanceof Number) {
			// Fractions are truncated and wider values wrap, e.g. 2.9 gives 2.
			return ((Number) value).intValue();
		}
		// Text that is not an int throws NumberFormatException instead of giving def.
		return Integer.parseInt(value.toString().trim());
	}

	/**
	 * The value of key, or null when the map or the value is missing.
	 */
	public static Object getValue(Map<Object, Object> map, String key) {
		return map == null ? null : map.get(key);
	}
}
