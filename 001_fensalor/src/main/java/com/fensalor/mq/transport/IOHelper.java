/*
 * Encodes and decodes the transport's binary wire format as static helpers over plain streams:
 * big-endian integers of 8 to 64 bits, length-prefixed byte arrays and strings, tagged basic
 * values, exceptions with stack traces and cause chains, Java-serialized objects, UUIDs and XIDs.
 * Each writeX has a matching readX that must consume the same fields in the same order and width.
 * Composite helpers such as readBasicObject, readException and readXid are built from the integer
 * and string primitives. The 64-bit routines share one cached eight-byte scratch array. File
 * helpers near the end create and delete directory trees, copy streams and map names to
 * file-system-safe forms.
 */
package com.fensalor.mq.transport;

import com.fensalor.mq.util.ex.MQIOException;
import com.fensalor.transaction.ots.XID;
import com.fensalor.util.ByteBufferManager;
import com.fensalor.util.CharBufferManager;
import com.fensalor.util.Uuid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UTFDataFormatException;
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.JMSException;
import javax.transaction.xa.Xid;

public final class IOHelper {
	
	/**
	 * Stands in for a null array, so writeByteArray16/24/32 send null as a zero length and the
	 * reader gets an empty array back, not null.
	 */
	private static final byte NULL_BYTES[] = new byte[0];

    /**
     * Strings whose encoded length is at most this many bytes borrow pooled buffers in the UTF
     * routines; longer ones get freshly allocated arrays.
     */
    private final static int UTF_BUFFER_SIZE = 8 * 1024;

	/**
	 * Scratch array shared by read64bit and write64bit. A caller takes it with getAndSet(null), so
	 * no two threads hold it at once. A caller that finds the slot empty allocates its own array,
	 * and the array is put back only if the slot is still empty.
	 */
	private static AtomicReference<byte[]> readBuffer = new AtomicReference<byte[]>();

    // A peer's object may only be made of the platform's and this product's classes.
    private static final ObjectInputFilter SERIAL_FILTER =
        ObjectInputFilter.Config.createFilter("java.**;javax.**;com.fensalor.**;!*");

    /**
     * Big-endian: the first byte is the high byte, so 0x01 then 0x02 gives 258. InputStream.read
     * returns -1 at end of stream, and OR-ing any -1 with non-negative bytes stays negative, so
     * one test catches a missing byte.
     */
    public static int read16bit(InputStream is) throws IOException {
        int b1 = is.read();
        int b2 = is.read();
        if ((b1 | b2) < 0)
            throw new EOFException();
        return (b1 << 8) + (b2 << 0);
    }

    /**
     * Three bytes, high first, giving 0 to 16,777,215; this is the length prefix behind the 24-bit
     * array and object helpers.
     */
    public static int read24bit(InputStream is) throws IOException {
        int b1 = is.read();
        int b2 = is.read();
        int b3 = is.read();
        if ((b1 | b2 | b3) < 0)
            throw new EOFException();
        return (b1 << 16) + (b2 << 8) + (b3 << 0);
    }

    /**
     * A first byte of 0x80 or more makes the result negative; FF FF FF FF gives -1, which
     * readUTF32 and readXid treat as their null marker.
     */
    public static int read32bit(InputStream is) throws IOException {
        int b1 = is.read();
        int b2 = is.read();
        int b3 = is.read();
        int b4 = is.read();
        if ((b1 | b2 | b3 | b4) < 0)
            throw new EOFException();
        return (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
    }

    /**
     * readFully throws EOFException if fewer than eight bytes remain, so no partial value is
     * returned.
     */
    public static long read64bit(InputStream is) throws IOException {
    	byte[] readBuffer1 = readBuffer.getAndSet(null);

    	if(readBuffer1 == null)
    		readBuffer1 = new byte[8];

    	IOHelper.readFully(is, readBuffer1);
    	
        // Each half is built as an int. The high half is shifted left by 32, which discards any
        // sign extension from the cast.
        long h = ((long)(((readBuffer1[0] & 0xFF) << 24) | ((readBuffer1[1] & 0xFF) << 16) | ((readBuffer1[2] & 0xFF) << 8) | ((readBuffer1[3] & 0xFF) << 0))) << 32;
        // The mask is needed because casting an int with its top bit set sign-extends. For
        // example, bytes 80 00 00 00 in the low half would otherwise become 0xFFFFFFFF80000000 and
        // overwrite the high half in the OR below.
        long l = ((long)(((readBuffer1[4] & 0xFF) << 24) | ((readBuffer1[5] & 0xFF) << 16) | ((readBuffer1[6] & 0xFF) << 8) | ((readBuffer1[7] & 0xFF) << 0))) & 0xFFFFFFFFL;
        
        readBuffer.compareAndSet(null, readBuffer1);
        
        return h | l;
    }

    public static int read8bit(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }

    /**
     * Reads a one-byte tag from the TYPE_ constants and then the payload in the width
     * writeBasicObject used. Strings carry a 16-bit UTF length and byte arrays a 24-bit length. An
     * unknown tag raises IOException after only the tag byte has been consumed.
     */
    public static Serializable readBasicObject(InputStream is) throws IOException {
        Serializable obj;
        int type = read8bit(is);
        switch (type) {
        case TYPE_NULL:
            obj = null;
            break;
        case TYPE_STRING:
            obj = readUTF(is);
            break;
        case TYPE_BOOLEAN:
            obj = Boolean.valueOf(readBoolean(is));
            break;
        case TYPE_BYTE:
            obj = Byte.valueOf((byte)read8bit(is));
            break;
        case TYPE_CHARACTER:
            obj = Character.valueOf((char)read16bit(is));
            break;
        case TYPE_SHORT:
            obj = Short.valueOf((short)read16bit(is));
            break;
        case TYPE_INTEGER:
            obj = Integer.valueOf(read32bit(is));
            break;
        case TYPE_LONG:
            obj = Long.valueOf(read64bit(is));
            break;
        case TYPE_FLOAT:
            obj = Float.valueOf(readFloat(is));
            break;
        case TYPE_DOUBLE:
            obj = Double.valueOf(readDouble(is));
            break;
        case TYPE_BYTES:
        	obj = readByteArray24(is);
        	break;
        default:
            throw new IOException("Invalid object type: " + type);
        }
        return obj;
    }

    /**
     * The stream carries no count, so the caller must pass the number of bits the writer sent.
     */
    public static BitSet readBitSet(InputStream is, int n) throws IOException {
        BitSet bitSet = new BitSet(n);
        for (int i = 0; i < n; i++)
            bitSet.set(i, readBoolean(is));
        return bitSet;
    }

    public static boolean readBoolean(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0)
            throw new EOFException();
        // Only a byte of exactly 1 is true; 0 and every other byte value read as false.
        return (b == 1);
    }

    public static byte readByte(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0)
            throw new EOFException();
        return (byte)b;
    }

    /**
     * The 16-bit prefix allows arrays of up to 65,535 bytes; readFully then fills the whole array
     * or throws EOFException.
     */
    public static byte[] readByteArray16(InputStream is) throws IOException {
        byte[] data = new byte[read16bit(is)];
        readFully(is, data);
        return data;
    }

    public static byte[] readByteArray24(InputStream is) throws IOException {
        byte[] data = new byte[read24bit(is)];
        readFully(is, data);
        return data;
    }

    /**
     * The prefix is a signed 32-bit value, so a negative length fails when the array is created.
     */
    public static byte[] readByteArray32(InputStream is) throws IOException {
        byte[] data = new byte[read32bit(is)];
        readFully(is, data);
        return data;
    }

    public static double readDouble(InputStream is) throws IOException {
        return Double.longBitsToDouble(read64bit(is));
    }

    /**
     * Field order mirrors writeException: class name, message and error code as UTF strings, then
     * a 16-bit frame count, and for each frame the class, method and file names plus a 16-bit line
     * number.
     */
    public static Throwable readException(InputStream is) throws IOException {
    	String classname = readUTF(is);
    	String message = readUTF(is);
    	String errorCode = readUTF(is);
    	StackTraceElement[] stackTraces = new StackTraceElement[read16bit(is)];
    	for (int i = 0; i < stackTraces.length; i++) {
    		String className = readUTF(is);
    		String methodName = readUTF(is);
    		String fileName = readUTF(is);
    		int lineNumber = read16bit(is);
    		stackTraces[i] = new StackTraceElement(
    			className, methodName, fileName, lineNumber);
    	}

    	Throwable ex = null;
    	// The plain JMS exception is built directly, without reflection.
    	if (classname.equals("javax.jms.JMSException")) {
    		ex = new JMSException(message, errorCode);
    	} else {
    		Class<?> ec = null;
    		try {
    			// Passing false for initialize loads the named class without running its static
    			// initializer; an unknown name leaves ec null.
    			ec = Class.forName(classname, false, IOHelper.class.getClassLoader());
    		} catch (ClassNotFoundException ignore) {}

    		// JMSException subclasses are tried with a (message, errorCode) constructor. Any
    		// reflection failure is ignored and the code falls through to the next attempt.
    		if (ec != null && JMSException.class.isAssignableFrom(ec)) {
    			try {
    				ex = (Throwable)ec.getConstructor(
    					new Class<?>[] { String.class, String.class }).
    					newInstance(new Object[] { message, errorCode });
    			} catch (Exception ignore) {}
    		}

    		// Other Throwable types get a single-String constructor. If that reflective call
    		// fails, the reflection exception itself becomes the result.
    		if (ec != null && ex == null && Throwable.class.isAssignableFrom(ec)) {
    			try {
    				ex = (Throwable)ec.getConstructor(
    					new Class<?>[] { String.class }).
    					newInstance(new Object[] { message });
    			} catch (Exception e) {
    				ex = e;
    			}
    		}

    		// Covers a class that was not found, is not a Throwable, or whose JMS constructor
    		// failed without a usable fallback.
    		if (ex == null)
    			ex = new JMSException(message, errorCode);
    	}
    	// The frames read from the stream replace those captured when the exception was
    	// constructed here.
    	ex.setStackTrace(stackTraces);
    	return ex;
    }

    public static float readFloat(InputStream is) throws IOException {
        return Float.intBitsToFloat(read32bit(is));
    }

    public static void readFully(InputStream is, byte[] data) throws IOException {
    	readFully(is, data, 0, data.length);
    }

    /**
     * Loops because read may return fewer bytes than requested. A -1 before length bytes have
     * arrived raises EOFException, and a length of zero returns at once.
     */
    public static void readFully(InputStream is, byte[] data, int offset, int length) throws IOException {
    	int n = 0;
    	while (n < length) {
    		int count = is.read(data, offset + n, length - n);
			if (count < 0)
				throw new EOFException();
    		n += count;
    	}
    }

    /**
     * Expects the 24-bit-prefixed payload produced by writeObject. The filter is installed before
     * readObject, so it applies to every class in the object graph.
     */
    public static Object readObject(InputStream is) throws IOException, ClassNotFoundException {
    	byte[] data = readByteArray24(is);
    	InputStream bis = new ByteArrayInputStream(data);
    	ObjectInputStream ois = new ObjectInputStream(bis);
    	ois.setObjectInputFilter(SERIAL_FILTER);
    	return ois.readObject();
    }

    /**
     * A length of 0xFFFF marks null, matching writeAsciiString.
     */
    public static String readAsciiString(InputStream is) throws IOException {
        String ret;
        int n = read16bit(is);
        if (n == 0xFFFF)
            ret = null;
        else {
        	ret = readAsciiString(is, n);
        }
        return ret;
    }

	private static String readAsciiString(InputStream is, int n)
			throws IOException {
		byte[] bytes = new byte[n];
		// All n bytes must come back from this single read call; any other count raises
		// IOException.
		int count = is.read(bytes);
		if (count != n)
			throw new IOException("the actual length of string is not the same as defined one.");
		// Decodes with the platform default charset, the same one writeAsciiString encodes with.
		return new String(bytes);
	}

    /**
     * A length of 0xFFFF marks null; this is why writeUTF refuses encodings of 65,535 bytes or
     * more.
     */
    public static String readUTF(InputStream is) throws IOException {
        String ret;
        int n = read16bit(is);
        if (n == 0xFFFF)
            ret = null;
        else {
        	ret = readUTF(is, n);
        }
        return ret;
    }

	/**
	 * Decodes exactly n bytes of modified UTF-8. The char array can be sized to n because every
	 * char consumes at least one byte.
	 */
	private static String readUTF(InputStream is, int n) throws IOException {
        int c;
        int char2;
        int char3;
        int pos = 0;
        int count = 0;

 		byte[] buf = null;
 		char[] chars = null;

 		ByteBufferManager byHandler = null;
 		CharBufferManager chHandler = null;

 		// Pooled buffers are UTF_BUFFER_SIZE long, so n never exceeds their capacity; larger
 		// strings get arrays sized to n.
 		if(n <= UTF_BUFFER_SIZE) {
	 		byHandler = ByteBufferManager.getManager(UTF_BUFFER_SIZE);
	 		chHandler = CharBufferManager.getManager(UTF_BUFFER_SIZE);
	 		buf = byHandler.allocBuffer();
	 		chars = chHandler.allocBuffer();
 		} else {
 			buf = new byte[n];
 			chars = new char[n];
 		}
 		try {
	        IOHelper.readFully(is, buf, 0, n);

	        // Fast path that copies leading ASCII bytes until the first byte above 127.
	        while (pos < n) {
	            c = buf[pos] & 0xff;
	            if (c > 127)
	                break;
	            pos++;
	            chars[count++] = (char)c;
	        }

	        while (pos < n) {
	            c = buf[pos] & 0xff;
	            // The high nibble selects the sequence length. Nibbles 0–7 mean one byte, 12–13
	            // (110xxxxx) mean two bytes and 14 means three. Stray continuation bytes (8–11)
	            // and 15 are rejected.
	            switch (c >> 4) {
	            case 0:
	            case 1:
	            case 2:
	            case 3:
	            case 4:
	            case 5:
	            case 6:
	            case 7:
	                pos++;
	                chars[count++] = (char)c;
	                break;
	            case 12:
	            case 13:
	                // pos is advanced before the check, so pos > n means the sequence runs past
	                // the end. For example, C3 A9 gives ((0x03)<<6)|0x29 = 0xE9.
	                pos += 2;
	                if (pos > n)
	                    throw new UTFDataFormatException("malformed input: partial character at end");
	                char2 = buf[pos-1];
	                if ((char2 & 0xC0) != 0x80)
	                    throw new UTFDataFormatException("malformed input around byte " + pos);
	                chars[count++] = (char)(((c & 0x1F) << 6) |
	                                        ((char2 & 0x3F) << 0));
	                break;
	            case 14:
	                pos += 3;
	                if (pos > n)
	                    throw new UTFDataFormatException("malformed input: partial character at end");
	                char2 = buf[pos-2];
	                char3 = buf[pos-1];
	                if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
	                    throw new UTFDataFormatException("malformed input around byte " + (pos-1));
	                // Worked example: E2 82 AC gives (0x2<<12)|(0x02<<6)|0x2C = 0x20AC.
	                chars[count++] = (char)(((c     & 0x0F) << 12) |
	                                        ((char2 & 0x3F) << 6) |
	                                        ((char3 & 0x3F) << 0));
	                break;
	            default:
	                throw new UTFDataFormatException("malformed input around byte " + pos);
	            }
	        }
	        return new String(chars, 0, count);
 		} finally {
 			// Only pooled buffers are returned, and returning them in finally also covers the
 			// malformed-input exceptions.
 			if(byHandler != null)
 				byHandler.freeBuffer(buf);
 			if(chHandler != null)
 				chHandler.freeBuffer(chars);
 		}
    }

    /**
     * Uses a 32-bit length with -1 as the null marker, so it has no 65,534-byte cap; decoding is
     * shared with readUTF.
     */
    public static String readUTF32(InputStream is) throws IOException {
        String ret;
        int n = read32bit(is);
        if (n == -1)
            ret = null;
        else {
        	ret = readUTF(is, n);
        }
        return ret;
    }

    /**
     * The most significant half comes first, matching writeUuid.
     */
    public static Uuid readUuid(InputStream is) throws IOException {
    	long msb = read64bit(is);
    	long lsb = read64bit(is);
    	return new Uuid(msb, lsb);
    }

    /**
     * Java evaluates arguments left to right, so the global transaction id is read before the
     * branch qualifier, the order writeXid writes them.
     */
    public static Xid readXid(InputStream is) throws IOException {
    	int fid = read32bit(is);
    	if (fid == -1)
    		return null;
    	else
    		return XID.create(fid, readByteArray16(is), readByteArray16(is));
    }

    /**
     * Counts encoded bytes with the same rules as the encoders. Chars 0x01–0x7F count 1, chars
     * above 0x7FF count 3, and the rest (including char 0) count 2. writeUTF32 needs this total
     * for its prefix before encoding.
     */
    private static int utflen(String str) {
        int c;
        int count = 0;
        int strlen = str.length();
 		for (int i = 0; i < strlen; i++) {
 		    c = str.charAt(i);
 		    if ((c >= 0x0001) && (c <= 0x007F)) {
 			count++;
 		    } else if (c > 0x07FF) {
 			count += 3;
 		    } else {
 			count += 2;
 		    }
 		}
 		return count;
    }

    /**
     * Only the low 16 bits are written, high byte first; any higher bits of v are dropped.
     */
    public static void write16bit(OutputStream os, int v) throws IOException {
        os.write((v >>> 8) & 0xFF);
        os.write((v >>> 0) & 0xFF);
    }

    public static void write24bit(OutputStream os, int v) throws IOException {
        os.write((v >>> 16) & 0xFF);
        os.write((v >>> 8) & 0xFF);
        os.write((v >>> 0) & 0xFF);
    }

    public static void write32bit(OutputStream os, int v) throws IOException {
        os.write((v >>> 24) & 0xFF);
        os.write((v >>> 16) & 0xFF);
        os.write((v >>> 8) & 0xFF);
        os.write((v >>> 0) & 0xFF);
    }

    /**
     * Splits v into two 32-bit halves and sends all eight bytes in one write call through the
     * shared scratch array.
     */
    public static void write64bit(OutputStream os, long v) throws IOException {
        int hv = (int)((v >>> 32) & 0xFFFFFFFFL);
        int lv = (int)((v >>> 0) & 0xFFFFFFFFL);
    	byte[] writeBuffer1 = readBuffer.getAndSet(null);
    	if(writeBuffer1 == null)
    		writeBuffer1 = new byte[8];
        writeBuffer1[0] = (byte)((hv >>> 24) & 0xFF);
        writeBuffer1[1] = (byte)((hv >>> 16) & 0xFF);
        writeBuffer1[2] = (byte)((hv >>> 8) & 0xFF);
        writeBuffer1[3] = (byte)((hv >>> 0) & 0xFF);
        writeBuffer1[4] = (byte)((lv >>> 24) & 0xFF);
        writeBuffer1[5] = (byte)((lv >>> 16) & 0xFF);
        writeBuffer1[6] = (byte)((lv >>> 8) & 0xFF);
        writeBuffer1[7] = (byte)((lv >>> 0) & 0xFF);
    	os.write(writeBuffer1);
        readBuffer.compareAndSet(null, writeBuffer1);
    }

    /**
     * OutputStream.write(int) keeps only the low eight bits of v.
     */
    public static void write8bit(OutputStream os, int v) throws IOException {
        os.write(v);
    }

    /**
     * Writes a tag and then the payload. The instanceof order does not matter because the tested
     * types are unrelated. An unsupported type throws IllegalArgumentException before anything is
     * written.
     */
    public static void writeBasicObject(OutputStream os, Object obj) throws IOException {
        if (obj == null)
            write8bit(os, TYPE_NULL);
        else if (obj instanceof String) {
            write8bit(os, TYPE_STRING);
            writeUTF(os, (String)obj);
        } else if (obj instanceof Boolean) {
            write8bit(os, TYPE_BOOLEAN);
            writeBoolean(os, ((Boolean)obj).booleanValue());
        } else if (obj instanceof Byte) {
            write8bit(os, TYPE_BYTE);
            write8bit(os, ((Byte)obj).byteValue());
        } else if (obj instanceof Character) {
            write8bit(os, TYPE_CHARACTER);
            write16bit(os, ((Character)obj).charValue());
        } else if (obj instanceof Short) {
            write8bit(os, TYPE_SHORT);
            write16bit(os, ((Short)obj).shortValue());
        } else if (obj instanceof Integer) {
            write8bit(os, TYPE_INTEGER);
            write32bit(os, ((Integer)obj).intValue());
        } else if (obj instanceof Long) {
            write8bit(os, TYPE_LONG);
            write64bit(os, ((Long)obj).longValue());
        } else if (obj instanceof Float) {
            write8bit(os, TYPE_FLOAT);
            writeFloat(os, ((Float)obj).floatValue());
        } else if (obj instanceof Double) {
            write8bit(os, TYPE_DOUBLE);
            writeDouble(os, ((Double)obj).doubleValue());
        } else if (obj instanceof byte[]) {
        	write8bit(os, TYPE_BYTES);
        	writeByteArray24(os, (byte[])obj);
        } else
            throw new IllegalArgumentException("Invalid basic object type: " + obj.getClass().getName());
    }

    /**
     * BitSet.size() is the number of bits the set has space for, which can exceed the highest set
     * bit, so readBitSet must be given this same count.
     */
    public static void writeBitSet(OutputStream os, BitSet bitSet) throws IOException {
        int size = bitSet.size();
        for (int i = 0; i < size; i++)
            writeBoolean(os, bitSet.get(i));
    }

    public static void writeBoolean(OutputStream os, boolean v) throws IOException {
        os.write(v ? 1 : 0);
    }

    public static void writeByte(OutputStream os, byte v) throws IOException {
        os.write(v);
    }

    public static void writeByteArray16(OutputStream os, byte[] v) throws IOException {
        if(v == null)
            v = NULL_BYTES;
        write16bit(os, v.length);
        os.write(v);
    }

    public static void writeByteArray24(OutputStream os, byte[] v) throws IOException {
        if(v == null)
            v = NULL_BYTES;
        write24bit(os, v.length);
        os.write(v);
    }

    public static void writeByteArray32(OutputStream os, byte[] v) throws IOException {
        if(v == null)
            v = NULL_BYTES;
        write32bit(os, v.length);
        os.write(v);
    }

    public static void writeControl(OutputStream os) throws IOException {
        writeByte(os, (byte) 15);
    }

    public static void writeDouble(OutputStream os, double v) throws IOException {
        write64bit(os, Double.doubleToLongBits(v));
    }

    /**
     * Writes the exception, then each cause preceded by true, and ends the chain with false, the
     * framing readExtException expects.
     */
    public static void writeExtException(OutputStream os, Throwable ex) throws IOException {
    	writeException(os, ex);
    	Throwable cause = ex;
    	while ((cause = cause.getCause()) != null) {
    		writeBoolean(os, true);
    		writeException(os, cause);
    	}
    	writeBoolean(os, false);
    }

    /**
     * Rebuilds the chain by linking each decoded exception as the cause of the previous one. Any
     * failure while reading causes, including from initCause, is wrapped in MQIOException.
     */
    public static Throwable readExtException(InputStream is)
    throws IOException {
    	Throwable ex = readException(is);
    	Throwable cause = ex;
    	try {
	    	while (readBoolean(is)) {
				Throwable ec = readException(is);
				cause.initCause(ec);
				cause = ec;
			}
    	} catch(Exception e) {
    		throw new MQIOException(e);
    	}
    	return ex;
    }

    /**
     * Only JMS exceptions carry an error code; for others a null code is written as the 0xFFFF
     * marker.
     */
    public static void writeException(OutputStream os, Throwable ex)
    throws IOException {
    	String classname = ex.getClass().getName();
    	String message = ex.getMessage();
    	String errorCode = null;

    	if (ex instanceof JMSException) {
    		JMSException jms = (JMSException)ex;
    		errorCode = jms.getErrorCode();
    	}
    	writeUTF(os, classname);
    	writeUTF(os, message);
    	writeUTF(os, errorCode);

    	StackTraceElement[] stackTraces = ex.getStackTrace();
    	write16bit(os, stackTraces.length);
    	for (StackTraceElement ste: stackTraces) {
    		writeUTF(os, ste.getClassName());
    		writeUTF(os, ste.getMethodName());
    		writeUTF(os, ste.getFileName());
    		write16bit(os, ste.getLineNumber());
    	}
    }

    public static void writeFloat(OutputStream os, float v) throws IOException {
        write32bit(os, Float.floatToIntBits(v));
    }

    /**
     * Serializes to memory first so the byte length is known for the 24-bit prefix. Closing the
     * object stream flushes its buffered data before toByteArray.
     */
    public static void writeObject(OutputStream os, Object obj) throws IOException {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	ObjectOutputStream oos = new ObjectOutputStream(bos);
    	oos.writeObject(obj);
    	oos.close();
    	writeByteArray24(os, bos.toByteArray());
    }

    /**
     * The prefix is the char count while the bytes come from the platform charset, so the two
     * agree only when each char encodes to one byte.
     */
    public static void writeAsciiString(OutputStream os, String s) throws IOException {
        if (s == null)
            write16bit(os, 0xFFFF);
        else {
            write16bit(os, s.length());
            os.write(s.getBytes());
        }
    }

    /**
     * Writes a 16-bit byte length followed by modified UTF-8.
     */
    public final static void writeUTF(OutputStream os, String s) throws IOException {
 		int strlen, utflen;

        if (s == null)
            write16bit(os, 0xFFFF);
        else {
 	strlen = s.length();
 	// Initial capacity assumes two bytes per char; the stream grows if more are needed.
 	utflen = strlen << 1;
 		    ByteArrayOutputStream sbuf = new ByteArrayOutputStream(utflen);

 		    char[] chars = s.toCharArray();
 		    byte[] buf = new byte[256];
 		    int count = 0;

 		    for(char c : chars) {
 			// Char 0 falls into the two-byte branch and becomes C0 80, which readUTF decodes back
 			// to 0.
 			if ((c >= 0x0001) && (c <= 0x007F)) {
 			    buf[count++] = (byte) c;
 			} else if (c > 0x07FF) {
 			    buf[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
 			    buf[count++] = (byte) (0x80 | ((c >>  6) & 0x3F));
 			    buf[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
 			} else {
 			    buf[count++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
 			    buf[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
 			}
 			// Flushing once more than 253 bytes are pending leaves at most 253 in the buffer, so
 			// the next three-byte char still fits the 256-byte chunk (253 + 3 = 256).
 			if(count > 253) {
 	 			sbuf.write(buf, 0, count);
 	 			count = 0;
 			}
 		    }

 		    if(count > 0)
 	 			sbuf.write(buf, 0, count);

 		    byte[] bytes = sbuf.toByteArray();
 		    utflen = sbuf.size();

 		    // 65,535 is reserved as the null marker, so the longest allowed encoding is 65,534
 		    // bytes.
 		    if (utflen >= 65535)
 			    throw new UTFDataFormatException("encoded string too long: " + utflen + " bytes");

 		    IOHelper.write16bit(os, utflen);
 		    os.write(bytes, 0, utflen);
        }
    }

    /**
     * Encodes s into a buffer sized by the caller's utflen, with no prefix. It relies on utflen
     * being exactly the encoded size as computed by utflen(String), since the buffer is never
     * grown.
     */
    private static void writeUTF(OutputStream os, String s, int utflen)
 	throws IOException {
 		int c, count = 0;

 		int strlen = s.length();

 		byte[] buf = null;
 		ByteBufferManager byHandler = null;

 		if(utflen <= UTF_BUFFER_SIZE) {
	 		byHandler = ByteBufferManager.getManager(UTF_BUFFER_SIZE);
	 		buf = byHandler.allocBuffer();
 		} else {
 			buf = new byte[utflen];
 		}
 		try {
	 		// Leading ASCII fast path; i carries over so the general loop resumes at the first
	 		// non-ASCII char.
	 		int i = 0;
	 		for (i=0; i<strlen; i++) {
	 		    c = s.charAt(i);
	 		    if (!((c >= 0x0001) && (c <= 0x007F)))
	 			break;
	 		    buf[count++] = (byte) c;
	 		}

	 		for (;i < strlen; i++){
	 		    c = s.charAt(i);
	 		    if ((c >= 0x0001) && (c <= 0x007F)) {
	 			buf[count++] = (byte) c;
	 		    } else if (c > 0x07FF) {
	 			buf[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
	 			buf[count++] = (byte) (0x80 | ((c >>  6) & 0x3F));
	 			buf[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
	 		    } else {
	 			buf[count++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
	 			buf[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
	 		    }
	 		}
	 		os.write(buf, 0, count);
 		} finally {
 			if(byHandler != null)
 				byHandler.freeBuffer(buf);
 		}
    }

    /**
     * -1 marks null. Otherwise the 32-bit prefix comes from utflen, so it has no 65,534-byte
     * limit.
     */
    public static void writeUTF32(OutputStream os, String s) throws IOException {
        if (s == null) {
            write32bit(os, -1);
        } else {
        	int utflen = utflen(s);
            write32bit(os, utflen);
            writeUTF(os, s, utflen);
        }
    }

    public static void writeUuid(OutputStream os, Uuid uuid) throws IOException {
		write64bit(os, uuid.getMostSignificantBits());
		write64bit(os, uuid.getLeastSignificantBits());
    }

    /**
     * A null Xid and one with format id -1 both write only -1, so readXid returns null for either.
     */
    public static void writeXid(OutputStream os, Xid xid) throws IOException {
    	if (xid == null || xid.getFormatId() == -1) {
    		write32bit(os, -1);
    	} else {
    		byte[] gtids = xid.getGlobalTransactionId();
    		byte[] bqbs = xid.getBranchQualifier();

    		write32bit(os, xid.getFormatId());
    		writeByteArray16(os, gtids);
    		writeByteArray16(os, bqbs);
    	}
    }
    
    /**
     * Read once when the class initializes, with a default of 200; a non-numeric property value
     * fails class initialization with NumberFormatException.
     */
    protected final static int MAX_DIR_NAME_LENGTH =
        Integer.valueOf(System.getProperty("MaximumDirNameLength", "200")).intValue();

    protected final static int MAX_FILE_NAME_LENGTH =
        Integer.valueOf(System.getProperty("MaximumFileNameLength", "64")).intValue();
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Succeeds silently if the directory already exists. It fails if a non-directory holds the
     * name or if mkdirs reports failure.
     */
    public static void mkdirs(File dir) throws IOException {
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IOException("Failed to create directory '" + dir +
                                      "', regular file already existed with that name");
            }
        } else {
            if (!dir.mkdirs()) {
                throw new IOException("Failed to create directory '" + dir + "'");
            }
        }
    }

    public static String toFileSystemSafeName(String name) {
        return toFileSystemSafeName(name, false, MAX_FILE_NAME_LENGTH);
    }
    
    public static String toFileSystemDirectorySafeName(String name){
    	return toFileSystemSafeName(name, true, MAX_DIR_NAME_LENGTH);
    }

    /**
     * Letters, digits, '_', '-', '.', '#' and, when dirSeparators is set, '/' and '\' are kept.
     * Any other char becomes '#' followed by HexSupport's hex form of its code, so "a b" keeps 'a'
     * and 'b' around an escaped 32. If the result is too long, its last maxFileLength chars are
     * kept.
     */
    public static String toFileSystemSafeName(String name, boolean dirSeparators, int maxFileLength) {
        int size = name.length();
        StringBuffer fsSafeName = new StringBuffer(size * 2);
        for (int i = 0; i < size; i++) {
            char c = name.charAt(i);
            boolean safe = c >= 'a' && c <= 'z';
            safe = safe || (c >= 'A' && c <= 'Z');
            safe = safe || (c >= '0' && c <= '9');
            safe = safe || (c == '_') || (c == '-') || (c == '.') || (c == '#');
            safe = safe || (dirSeparators && ((c == '/') || (c == '\\')));

            if (safe) {
                fsSafeName.append(c);
            } else {
                fsSafeName.append("#");
                fsSafeName.append(HexSupport.toHexFromInt(c, true));
            }
        }

        String result = fsSafeName.toString();
        if(result.length() > maxFileLength){
            result = result.substring(result.length() - maxFileLength,result.length());
        }
        return result;
    }

    /**
     * A null or missing file counts as success. Otherwise children are deleted first, because a
     * non-empty directory cannot be deleted; the result is false if any deletion failed, and later
     * deletions still run.
     */
    public static boolean deleteFile(File fileToDelete) {
        if (fileToDelete == null || !fileToDelete.exists()) {
            return true;
        }
        boolean result = deleteChildren(fileToDelete);
        result &= fileToDelete.delete();
        return result;
    }

    /**
     * Unlike deleteFile, a null or missing parent returns false, and an unreadable listing (null
     * from listFiles) also returns false. Subdirectories recurse through deleteFile.
     */
    public static boolean deleteChildren(File parent) {
        if (parent == null || !parent.exists()) {
            return false;
        }
        boolean result = true;
        if (parent.isDirectory()) {
            File[] files = parent.listFiles();
            if (files == null) {
                result = false;
            } else {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.getName().equals(".") || file.getName().equals("..")) {
                        continue;
                    }
                    if (file.isDirectory()) {
                        result &= deleteFile(file);
                    } else {
                        result &= file.delete();
                    }
                }
            }
        }
        return result;
    }

    /**
     * copyInputStream closes both streams when the copy finishes.
     */
    public static void copyFile(File src, File dest) throws IOException {
        FileInputStream fileSrc = new FileInputStream(src);
        FileOutputStream fileDest = new FileOutputStream(dest);
        copyInputStream(fileSrc, fileDest);
    }

    /**
     * Copies in 4 KB chunks until read returns -1, then closes both streams.
     */
    public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        int len = in.read(buffer);
        while (len >= 0) {
            out.write(buffer, 0, len);
            len = in.read(buffer);
        }
        in.close();
        out.close();
    }

    /**
     * Every non-null, non-empty element is followed by sep, including the last; for example {"a",
     * null, "b"} with "," gives "a,b,".
     */
    public static String jointStrings(String[] args, String sep) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && !args[i].equals("")) {
                result.append(args[i]).append(sep);
            }
        }
        return result.toString();
    }

	/**
	 * Tag bytes shared by writeBasicObject and readBasicObject; both sides must agree on every
	 * value.
	 */
	public final static int TYPE_NULL = 0;
	public final static int TYPE_BOOLEAN = 1;
	public final static int TYPE_BYTE = 2;
	public final static int TYPE_CHARACTER = 3;
	public final static int TYPE_SHORT = 4;
	public final static int TYPE_INTEGER = 5;
	public final static int TYPE_LONG = 6;
	public final static int TYPE_FLOAT = 7;
	public final static int TYPE_DOUBLE = 8;
	public final static int TYPE_STRING = 9;
	public final static int TYPE_BYTES = 10;
}
