/*
 * Static helpers for a length-prefixed binary format over DataInput and DataOutput. Byte arrays
 * are written as an int length followed by the bytes, and -1 marks null. Strings are UTF-8 byte
 * arrays. Properties are key/value string pairs ended by a null string. There are also big-endian
 * short and int packing into byte arrays, a best-effort close for any object, and ways to wrap any
 * Throwable as an IOException.
 */
package com.fensalor.mq.remote.util;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.IConnection;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

public class IOUtil {
	private static final Logger logger = Env.env.getLogger(IOUtil.class);
	public static final byte[] NULL_BYTES = new byte[0];
	private static final int READ_CHUNK_SIZE = 8192;

	public IOUtil() {
	}

	/**
	 * Only the length header is written when len is zero or negative, and a negative len reads
	 * back as null.
	 */
	public static void writeByteArray(DataOutput out, byte[] v, int off, int len)
			throws IOException {
		out.writeInt(len);
		if (len > 0) {
			out.write(v, off, len);
		}
	}

	public static void writeByteArray(DataOutput out, byte[] v)
			throws IOException {
		if (v == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(v.length);
			out.write(v);
		}
	}

	/**
	 * A length of -1 (any negative) gives null, and 0 gives the shared empty array.
	 */
	public static byte[] readByteArray(DataInput in) throws IOException {
		int len = in.readInt();
		if (len < 0) {
			return null;
		} else if (len == 0) {
			return NULL_BYTES;
		} else {
			// The buffer starts at no more than READ_CHUNK_SIZE and doubles only after each part
			// is actually read, so a large length header does not allocate the whole array before
			// the data arrives. For len 20000, the sizes go 8192, then 16384, then 20000.
			byte[] v = new byte[Math.min(len, READ_CHUNK_SIZE)];
			int pos = 0;
			while (true) {
				in.readFully(v, pos, v.length - pos);
				pos = v.length;
				if (pos >= len) {
					return v;
				}
				// The long arithmetic keeps pos * 2 from overflowing int before it is capped at
				// len.
				v = Arrays.copyOf(v, (int) Math.min((long) len, (long) pos * 2));
			}
		}
	}

	private static final String utf8 = "UTF8";

	public static void writeString(DataOutput out, String text)
			throws IOException {
		if (text == null) {
			out.writeInt(-1);
		} else if (text.length() == 0) {
			out.writeInt(0);
		} else {
			writeByteArray(out, text.getBytes(utf8));
		}
	}

	public static String readString(DataInput in) throws IOException {
		byte[] data = readByteArray(in);
		if (data == null) {
			return null;
		} else if (data.length == 0) {
			return "";
		} else {
			return new String(data, utf8);
		}
	}

	/**
	 * Each key and value is written as a string pair, and a null string (-1) ends the list. A null
	 * Properties therefore writes just the terminator.
	 */
	public static void writeProperties(DataOutput out, Properties v)
			throws IOException {
		if (v != null) {
			for (Enumeration<?> enu = v.propertyNames(); enu.hasMoreElements();) {
				String key = (String) enu.nextElement();
				String value = v.getProperty(key);
				writeString(out, key);
				writeString(out, value);
			}
		}
		writeString(out, null);
	}

	/**
	 * Reads pairs until a null key appears, which matches the terminator written by
	 * writeProperties.
	 */
	public static Properties readProperties(DataInput in) throws IOException {
		Properties v = new Properties();
		while (true) {
			String key = readString(in);
			if (key != null) {
				String value = readString(in);
				v.setProperty(key, value);
			} else {
				return v;
			}
		}
	}

	/**
	 * Big-endian: the high byte goes first. getShort returns the two bytes as an unsigned value
	 * from 0 to 65535.
	 */
	public static void setShort(byte bs[], int offset, int v) {
		bs[offset++] = (byte) (v >>> 8);
		bs[offset] = (byte) v;
	}

	public static int getShort(byte bs[], int offset) {
		return ((0xff & bs[offset]) << 8) | (0xff & bs[offset + 1]);
	}

	/**
	 * Big-endian, so the value 0x01020304 is stored as bytes 01 02 03 04 starting at offset.
	 */
	public static void setInt(byte bs[], int offset, int v) {
		bs[offset++] = (byte) (v >>> 24);
		bs[offset++] = (byte) (v >>> 16);
		bs[offset++] = (byte) (v >>> 8);
		bs[offset] = (byte) v;
	}

	public static int getInt(byte bs[], int offset) {
		return ((0xff & bs[offset]) << 24) | ((0xff & bs[offset + 1]) << 16)
				| ((0xff & bs[offset + 2]) << 8) | (0xff & bs[offset + 3]);
	}

	/**
	 * The known closeable types are tried in order. Anything else is closed through a reflective
	 * public no-argument close(). Every failure, including a missing close method, is logged and
	 * not thrown.
	 */
	public static void closeAny(Object v) {
		try {
			if (v == null) {
				return;
			}
			if (v instanceof Closeable) {
				((Closeable) v).close();

			} else if (v instanceof Socket) {
				((Socket) v).close();

			} else if (v instanceof ServerSocket) {
				((ServerSocket) v).close();

			} else if (v instanceof DatagramSocket) {
				((DatagramSocket) v).close();

			} else if (v instanceof IConnection) {
				((IConnection) v).close();

			} else {
				Method m = v.getClass().getMethod("close");
				m.invoke(v);
			}

		} catch (Throwable t) {
			logger.ioErr(t);
		}
	}

	public static IOException createIOException(Throwable e) {
		// An existing IOException is returned as is. Any other Throwable is wrapped, keeping its
		// toString as the message and the Throwable itself as the cause.
		if (e instanceof IOException) {
			return (IOException) e;
		}
		IOException ie = new IOException(e.toString());
		ie.initCause(e);
		return ie;
	}

	public static IOException createIOException(String msg, Throwable e) {
		IOException ie = new IOException(msg);
		ie.initCause(e);
		return ie;
	}

	public static IOException interrupted(InterruptedException e) {
		// Restores the thread's interrupt flag so callers above still see the interruption after
		// it becomes an IOException.
		Thread.currentThread().interrupt();
		return createIOException("interrupted", e);
	}
}
