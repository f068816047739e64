/*
 * Static string helpers: comma joining and splitting, name and UUID-shape checks, lowercase hex
 * and MD5 digests, charset conversion that defaults to UTF-8, query-string parsing and stack-trace
 * capture. The hex and MD5 methods share one lookup table, and the null-tolerant checks go through
 * isEmpty, which counts whitespace-only text as empty.
 */
package com.fensalor.mq.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtils {
	private StringUtils() {
	}

	/**
	 * Compares with candidate.equals(value), so a null value gives false and a null candidate
	 * throws NullPointerException.
	 */
	public static boolean any(String value, String... candidates) {
		for (String s : candidates) {
			if (s.equals(value))
				return true;
		}

		return false;
	}

	/**
	 * Joins with commas and no trailing separator, e.g. {"a","b","c"} gives "a,b,c"; a null or
	 * empty array gives null, not an empty string.
	 */
	public static String convertArray2String(String[] array) {
		if (array == null)
			array = new String[0];

		if (array.length > 0) {
			StringBuffer strbuf = new StringBuffer();
			for (int i = 0, len = array.length - 1; i < len; i++)
				strbuf.append(array[i]).append(",");

			strbuf.append(array[array.length - 1]);
			return strbuf.toString();
		}

		return null;
	}

	/**
	 * Inverse of convertArray2String; blank or null input gives an empty array, and String.split
	 * drops trailing empty pieces, so "a,b," gives {"a","b"} while ",a" gives {"","a"}.
	 */
	public static String[] convertString2Array(String str) {
		if (str == null || "".equals(str.trim()))
			return new String[0];

		return str.split(",");
	}

	/**
	 * Accepts a Java identifier that may also hold '.' or '-' after its first character, so
	 * "queue.in-1" passes but "1queue" and "-q" fail.
	 */
	public static boolean isManagedObjectCompatibleName(String str) {
		if (isEmpty(str))
			return false;
		if (!Character.isJavaIdentifierStart(str.charAt(0)))
			return false;

		for (int i = 1; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!Character.isJavaIdentifierPart(c) && c != '.' && c != '-')
				return false;
		}

		return true;
	}

	public static boolean isAnyStringEmpty(String... candidates) {
		for (String s : candidates) {
			if (isEmpty(s))
				return true;
		}

		return false;
	}

	private final static char[] hexDigits = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public final static String getHexDigitsString(byte[] bytes) {
		int len = bytes.length;
		char[] chars = new char[len * 2];
		int index = 0;
		for (int i = 0; i < len; ++i) {
			byte b = bytes[i];
			// The byte is sign-extended to int before the shift, and the mask keeps the high
			// nibble: for b = -1, -1 >>> 4 is 0x0fffffff and & 15 gives 15, so the pair written is
			// "ff".
			chars[index++] = hexDigits[b >>> 4 & 15];
			chars[index++] = hexDigits[b & 15];
		}

		return new String(chars);
	}

	public static String md5Bytes(byte[] buf) throws Exception {
		return md5Bytes(buf, 0, buf.length);
	}

	public static String md5Bytes(byte[] buf, int offset, int count)
			throws Exception {
		// The 16-byte digest becomes 32 lowercase hex characters through the same nibble lookup;
		// offset and count select a slice of buf.
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(buf, offset, count);
		byte[] digestData = digest.digest();
		int len = digestData.length;
		char[] chars = new char[len * 2];
		int index = 0;
		for (int i = 0; i < len; ++i) {
			byte b = digestData[i];
			chars[index++] = hexDigits[b >>> 4 & 15];
			chars[index++] = hexDigits[b & 15];
		}

		return new String(chars);
	}

	public static String md5(String data) throws Exception {
		if (data == null)
			throw new IllegalArgumentException();

		// String.getBytes() uses the platform default charset, so non-ASCII text can hash
		// differently on differently configured machines.
		return md5Bytes(data.getBytes());
	}

	private final static String UUID_STRING_FORMAT = "[0-9a-z]{8}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{12}";
	private final static Pattern pattern = Pattern.compile(UUID_STRING_FORMAT);

	/**
	 * The whole string must match five dash-separated groups of 8-4-4-4-12 lowercase letters or
	 * digits; a null str throws NullPointerException.
	 */
	public static boolean isMatchUUIDStringFormat(String str) {
		return pattern.matcher(str).matches();
	}

	public static byte[] getBytes(String str, String encoding)
			throws UnsupportedEncodingException {
		if (encoding == null)
			encoding = "utf-8";

		return str.getBytes(encoding);
	}

	public static byte[] getBytesOfUTF8(String str)
			throws UnsupportedEncodingException {
		return str.getBytes("utf-8");
	}

	public static byte[] getBytes(long i, String encoding)
			throws UnsupportedEncodingException {
		return getBytes(String.valueOf(i), encoding);
	}

	public static byte[] getBytesOfUTF8(long i)
			throws UnsupportedEncodingException {
		return getBytesOfUTF8(String.valueOf(i));
	}

	public static boolean equals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	public static String getString(byte[] buf, String encoding)
			throws UnsupportedEncodingException {
		if (encoding == null)
			encoding = "utf-8";

		return new String(buf, encoding);
	}

	public static String getStringOfUTF8(byte[] buf)
			throws UnsupportedEncodingException {
		return new String(buf, "utf-8");
	}

	/**
	 * The separator follows every element, including the last: [a, b] with "," gives "a,b,", or
	 * "b,a," when reverse is true; an empty list gives "".
	 */
	public static String converList2String(List<?> list, String split,
			boolean reverse) {
		StringBuilder sbuilder = new StringBuilder();
		if (reverse) {
			for (int i = list.size() - 1; i >= 0; i--) {
				Object o = list.get(i);
				sbuilder.append(o).append(split);
			}
		} else {
			for (Object o : list) {
				sbuilder.append(o).append(split);
			}
		}

		return sbuilder.toString();
	}

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Splits on '&' and each pair at its first '=', trimming both sides: "a=1& b = x=y" gives
	 * {a=1, b=x=y}. A repeated key keeps its last value, a pair without '=' throws an Exception,
	 * and blank input gives an empty map.
	 */
	public static Map<String, String> parseUri(String queryString)
			throws Exception {
		try {
			Map<String, String> queryParameter = new HashMap<String, String>();
			if (!StringUtils.isEmpty(queryString)) {
				String[] split = queryString.split("&");
				for (int i = 0; i < split.length; i++) {
					int index = split[i].indexOf("=");
					if (index < 0) {
						throw new Exception("Bad format of query.");
					}
					String key = split[i].substring(0, index).trim();
					String value = split[i].substring(index + 1).trim();
					queryParameter.put(key, value);
				}
			}
			return queryParameter;
		} catch (Exception e) {
			throw e;
		}

	}

	public static boolean isModified(String str1, String str2) {
		if (str1 == null && str2 == null)
			return false;
		else if (str1 == null || str2 == null)
			return true;
		else
			return !str1.equals(str2);
	}

	/**
	 * Converts the throwable as string
	 * 
	 * @param e
	 *            The throwable
	 * @return The throwable descriptions
	 */
	public static String exception2String(Throwable e) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		e.printStackTrace(ps);
		// Flushing pushes what the PrintStream holds into the byte buffer before it is decoded
		// with the default charset.
		ps.flush();
		return os.toString();
	}
}
