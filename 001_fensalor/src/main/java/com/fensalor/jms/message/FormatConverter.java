/*
 * Converts values read from a JMS message to a requested type. An exact match is unboxed, smaller
 * integer types and float widen, and a String is parsed. Any other type raises
 * MessageFormatException. copyWhenNeed gives a separate copy of a value when
 * MQVERSION.FULL_JMS_SPEC is set: byte[] by array copy, other Serializable values by a
 * serialisation round trip through copySerializable.
 */
package com.fensalor.jms.message;

import com.fensalor.mq.version.MQVERSION;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.MessageFormatException;

/**
 * Format Converter.
 */
public class FormatConverter {

	/**
	 * Holds static methods only, so it cannot be instantiated.
	 */
	private FormatConverter() {

	}

	public static final boolean toBoolean(Object value)
			throws MessageFormatException {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}

		if (value != null && !(value instanceof String)) {
			throw new MessageFormatException("Can't convert to boolean value");
		}

		// A null value gets through the checks above, and Boolean.valueOf then returns false;
		// "TRUE" gives true, while "yes" gives false.
		return Boolean.valueOf((String) value).booleanValue();
	}

	public static final byte toByte(Object value) throws MessageFormatException {
		if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		}

		if (value != null && !(value instanceof String)) {
			throw new MessageFormatException("Can't convert to byte value");
		}

		// Parse failures, including null or an out-of-range text such as "300", come out as
		// NumberFormatException, not MessageFormatException.
		return Byte.valueOf((String) value).byteValue();
	}

	public static final short toShort(Object value)
			throws MessageFormatException {
		if (value instanceof Short) {
			return ((Short) value).shortValue();
		}

		if (value instanceof Byte) {
			return ((Byte) value).shortValue();
		}

		if (value != null && !(value instanceof String)) {
			throw new MessageFormatException("Can't convert to short value");
		}

		return Short.valueOf((String) value).shortValue();
	}

	public static final char toChar(Object value) throws MessageFormatException {
		// char has no String conversion, and null is refused with NullPointerException instead of
		// being parsed.
		if (value == null) {
			throw new NullPointerException("null value");
		}

		if (value instanceof Character) {
			return ((Character) value).charValue();
		}

		throw new MessageFormatException("Can't convert to char value");
	}

	public static final int toInt(Object value) throws MessageFormatException {
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}

		// Short and Byte widen without loss, so Byte -5 gives int -5.
		if (value instanceof Short) {
			return ((Short) value).shortValue();
		}

		if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		}

		if (value != null && !(value instanceof String)) {
			throw new MessageFormatException("Can't convert to int value");
		}

		// Integer.valueOf on null or on text that is not a number throws NumberFormatException.
		return Integer.valueOf((String) value).intValue();
	}

	public static final long toLong(Object value) throws MessageFormatException {
		if (value instanceof Long) {
			return ((Long) value).longValue();
		}

		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}

		if (value instanceof Short) {
			return ((Short) value).shortValue();
		}

		if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		}

		if (value != null && !(value instanceof String)) {
			throw new MessageFormatException("Can't convert to long value");
		}

		return Long.valueOf((String) value).longValue();
	}

	public static final float toFloat(Object value)
			throws MessageFormatException {
		if (value instanceof Float) {
			return ((Float) value).floatValue();
		}

		if (value != null && !(value instanceof String)) {
			throw new MessageFormatException("Can't convert to float value");
		}

		// Unlike the integer parsers, Float.valueOf throws NullPointerException for a null value.
		return Float.valueOf((String) value).floatValue();
	}

	public static final double toDouble(Object value)
			throws MessageFormatException {
		if (value instanceof Double) {
			return ((Double) value).doubleValue();
		}

		// Widening keeps the float's binary value, so 0.1f comes back as 0.10000000149011612.
		if (value instanceof Float) {
			return ((Float) value).floatValue();
		}

		if (value != null && !(value instanceof String)) {
			throw new MessageFormatException("Can't convert to double value");
		}

		return Double.valueOf((String) value).doubleValue();
	}

	public static final String toString(Object value)
			throws MessageFormatException {
		if (value == null) {
			return null;
		}

		if (value instanceof String) {
			return (String) value;
		}

		// byte[] is the only non-null type refused. Anything else goes through String.valueOf, so
		// Integer 42 gives "42".
		if (value instanceof byte[]) {
			throw new MessageFormatException("Cannot convert byte[] to String");
		}

		return String.valueOf(value);
	}

	public static final byte[] toBytes(Object value)
			throws MessageFormatException {
		if (value == null) {
			return null;
		}

		if (value instanceof byte[]) {
			byte[] b = (byte[]) value;
			// A new array is returned so that changes by the caller cannot reach the stored bytes.
			byte[] rc = new byte[b.length];
			System.arraycopy(b, 0, rc, 0, b.length);
			return rc;
		}

		throw new MessageFormatException("Can't convert to byte[] value");
	}

	public static final Object copyWhenNeed(Object object)
			throws MessageFormatException {
		// With the flag off, callers share the original object.
		if (!MQVERSION.FULL_JMS_SPEC) {
			return object;
		}

		if (object == null) {
			return null;
		}

		if (object instanceof byte[]) {
			return toBytes(object);
		}

		// Objects that are not Serializable cannot be copied, so they are returned unchanged. All
		// other values, including String and boxed numbers, go through the serialisation round
		// trip.
		if (!(object instanceof Serializable)) {
			return object;
		}

		return copySerializable(object);
	}

	public static final Object copySerializable(Object source)
			throws MessageFormatException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(source);
			oos.close();

			ByteArrayInputStream bais = new ByteArrayInputStream(
					baos.toByteArray());
			ObjectInputStream ois = new ClassLoadingAwareObjectInputStream(bais);
			Object object = ois.readObject();
			ois.close();
			return object;
		} catch (Exception e) {
			MessageFormatException mfe = new MessageFormatException(
					"serialable error");
			mfe.initCause(e);
			throw mfe;
		}
	}

}
