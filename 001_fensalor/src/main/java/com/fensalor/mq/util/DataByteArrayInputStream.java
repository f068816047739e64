/*
 * Reads big-endian primitives, length-prefixed strings and byte arrays, UUIDs and transaction ids
 * out of one byte array, with a single cursor pos moving toward the limit count. The multi-byte
 * reads check their whole width first and, if too few bytes remain, move pos to count before
 * throwing EOFException, so nothing is left to read after a failed read. restart lets one instance
 * be reused over new arrays, mark and reset save and restore pos, and readString decodes 1 to 3
 * byte sequences into a char buffer kept across calls.
 */
package com.fensalor.mq.util;

import com.fensalor.transaction.ots.XID;
import com.fensalor.util.Uuid;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

import javax.transaction.xa.Xid;

/**
 * 基于自定义DataInput的简单字节数组输入流。
 */

public class DataByteArrayInputStream extends InputStream implements DataInput {
  /** The embedded byte array that this input stream reads. */
  private byte[] buf;
    
  /** The current reading position of this input stream. */
  private int pos;
    
  /** The index one greater than the last valid byte in the buffer. */
  private int count;
    
  /** The mark position of this input stream. */
  private int mark;

  /** Buffer used for reading string. */
  private char[] charBuf = null;

  /**
   * Leaves buf null and count zero until restart supplies an array.
   */
  protected DataByteArrayInputStream() {}

  public DataByteArrayInputStream(byte[] buf) {
    this.buf = buf;
    this.pos = 0;
    this.mark = 0;
    this.count = buf.length;
  }

  /**
   * count is clipped to the array length, so offset 10 and len 100 over a 50-byte array read up to
   * index 49; offset itself is not checked.
   */
  public DataByteArrayInputStream(byte[] buf, int offset, int len) {
    this.buf = buf;
    this.pos = offset;
    this.mark = offset;
    this.count = Math.min(offset + len, buf.length);
  }

  public void restart(byte[] buf) {
    this.buf = buf;
    this.pos = 0;
    this.mark = 0;
    this.count = buf.length;
  }

  /**
   * Same clipping rule as the three-argument constructor, applied to a reused instance.
   */
  public void restart(byte[] buf, int offset, int len) {
    this.buf = buf;
    this.pos = offset;
    this.mark = offset;
    this.count = Math.min(offset + len, buf.length);
  }

  /**
   * readlimit is ignored: the whole array stays in memory, so a mark stays usable for any number
   * of later reads.
   */
  public void mark(int readlimit) {
    mark = pos;
  }

  public void reset() {
    pos = mark;
  }

  public int available() throws IOException {
    return count - pos;
  }
    
  public int read() throws IOException {
    return (pos < count) ? (buf[pos++] & 0xFF) : -1;
  }
    
  /**
   * Copies at most count - pos bytes, so with 3 bytes left and len 8 it returns 3; -1 is returned
   * only when len is positive and nothing is left.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException();
    }
    if (off < 0 || len < 0 || off + len > b.length) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return 0;
    }

    int sz = count - pos;
    if (sz <= 0) {
      return -1;
    }
    if (sz < len) {
      len = sz;
    }

    for (int i = 0; i < len; i++) {
      b[off++] = buf[pos++];
    }
    return len;
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public boolean readBoolean() throws IOException {
    int ch = this.read();
    if (ch < 0) {
      throw new EOFException();
    }
    return ch != 0;
  }

  public byte readByte() throws IOException {
    if (pos >= count) {
      throw new EOFException();
    }
    return buf[pos++];
  }

  public char readChar() throws IOException {
    if (pos + 2 > count) {
      pos = count;
      throw new EOFException();
    }
    return (char)(((buf[pos++] & 0xFF) << 8) |
                  ((buf[pos++] & 0xFF) << 0));
  }

  public double readDouble() throws IOException {
    return Double.longBitsToDouble(readLong());
  }

  public float readFloat() throws IOException {
    return Float.intBitsToFloat(readInt());
  }

  public void readFully(byte[] b) throws IOException {
    // As DataInput's contract requires, a short read throws EOF.
    if (read(b, 0, b.length) < b.length) {
      throw new EOFException();
    }
  }

  public void readFully(byte[] b, int off, int len) throws IOException {
    // read returns -1 when exhausted, which is also below len; any bytes copied before the
    // shortfall stay consumed.
    if (read(b, off, len) < len) {
      throw new EOFException();
    }
  }

  public int readInt() throws IOException {
    if (pos + 4 > count) {
      pos = count;
      throw new EOFException();
    }
    // The first byte is not masked because shifting it left by 24 pushes its sign-extended bits
    // out of the int.
    return (buf[pos++] << 24) |
      ((buf[pos++] & 0xFF) << 16) |
      ((buf[pos++] & 0xFF) <<  8) |
      ((buf[pos++] & 0xFF) <<  0);
  }

  public String readLine() throws IOException {
    if (pos >= count) {
      return null;
    }
    int start = pos;
    int rawc;
    while (pos < count) {
      // A newline, carriage return or carriage return plus newline ends the line; the terminator
      // is consumed but not returned.
      switch (rawc = (buf[pos++] & 0xFF)) {
      case '\n':
        return new String(buf, start, pos - 1 - start);
      // After a carriage return the next byte is peeked; if it is not a newline, pos steps back so
      // that byte starts the next line, while end excludes the carriage return itself.
      case '\r':
        int end = pos - 1;
        int ch = read();
        if (ch != '\n' && ch != -1) {
          pos--;
        }
        return new String(buf, start, end - start);
      }
    }
    // A final line with no terminator runs to count.
    return new String(buf, start, pos - start);
  }

  public long readLong() throws IOException {
    if (pos + 8 > count) {
      pos = count;
      throw new EOFException();
    }
        
    // The high half is built as an int and its sign-extended upper bits are shifted out by << 32;
    // the low half masks with 0xFFL so no byte sign-extends into the high half.
    return ( ((long) (((buf[pos++] & 0xFF) << 24) |
                      ((buf[pos++] & 0xFF) << 16) |
                      ((buf[pos++] & 0xFF) <<  8) |
                      ((buf[pos++] & 0xFF) <<  0))) << 32) |
      (((buf[pos++] & 0xFFL) << 24) |
       ((buf[pos++] & 0xFFL) << 16) |
       ((buf[pos++] & 0xFFL) <<  8) |
       ((buf[pos++] & 0xFFL) <<  0));
  }

  public short readShort() throws IOException {
    if (pos + 2 > count) {
      pos = count;
      throw new EOFException();
    }
    return (short)(((buf[pos++] & 0xFF) << 8) |
                   ((buf[pos++] & 0xFF) << 0));
  }

  public String readUTF() throws IOException {
    int len = readUnsignedShort();
    // A length of 0xFFFF stands for a null string, matching what writeUTF emits for null.
    if (len == 0xFFFF) {
      return null;
    }
    return readString(len);
  }

  public String readUTF32() throws IOException {
    int len = readInt();
    // A length of -1 stands for a null string, matching writeUTF32.
    if (len == -1) {
      return null;
    }
    return readString(len);
  }

  /**
   * Reads a sequence of UTF-8 encoded characters as string of specified length.
   * @param len the length of the sequence.
   * @return a string read from the input stream.
   */
  private String readString(int len) throws IOException {
    // offset is the index just past the encoded bytes; the whole length is checked before decoding
    // starts. len bytes decode to at most len chars, so charBuf, which only ever grows, always
    // fits.
    int offset = pos + len;
    if (offset > count) {
      pos = count;
      throw new EOFException();
    }
    if (charBuf == null || charBuf.length < len) {
      charBuf = new char[len];
    }
    int n, i;
    // Optimized version that read bytes by assuming most are ASCII
    for (n = 0, i = pos; i < offset; i++, n++) {
      int c = buf[i] & 0xFF;
      if (c > 0x7F) {
        break;
      }
      pos++;
      charBuf[n] = (char)c;
    }

    // Parse characters under UTF-8 encoding scheme
    while (pos < offset) {
      int c = buf[pos] & 0xFF;
      switch (c >> 4) { 
      case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
        /* 0xxxxxxx*/
        pos++;
        charBuf[n++] = (char)c;
        break;
      // Two-byte form, e.g. bytes C3 A9: (0x03 << 6) | 0x29 gives 0xE9.
      case 12: case 13:
        /* 110x xxxx   10xx xxxx*/
        pos += 2;
        if (pos > offset) {
          throw new UTFDataFormatException(
            "malformed input: partial character at end");
        }
        // x is a signed byte, but masking with 0xC0 and 0x3F still keeps the bits that matter.
        int x = buf[pos - 1];
        if ((x & 0xC0) != 0x80) {
          throw new UTFDataFormatException(
            "malformed input around byte " + count);
        }
        charBuf[n++] = (char)(((c & 0x1F) << 6) | (x & 0x3F));
        break;
      // Three-byte form: 4 bits from c, then 6 from each continuation byte, giving up to 16 bits.
      case 14:
        /* 1110 xxxx  10xx xxxx  10xx xxxx */
        pos += 3;
        if (pos > offset) {
          throw new UTFDataFormatException(
            "malformed input: partial character at end");
        }
        int y = buf[pos - 2];
        int z = buf[pos - 1];
        if (((y & 0xC0) != 0x80) || ((z & 0xC0) != 0x80)) {
          throw new UTFDataFormatException(
            "malformed input around byte " + (count - 1));
        }
        charBuf[n++] = (char)(((c & 0x0F) << 12) |
                              ((y & 0x3F) << 6) |
                              ((z & 0x3F) << 0));
        break;
      default:
        /* 10xx xxxx, 1111 xxxx */
        throw new UTFDataFormatException(
          "malformed input around byte " + count);
      }
    }
    return new String(charBuf, 0, n);
  }

  public int readUnsignedByte() throws IOException {
    if (pos >= count) {
      throw new EOFException();
    }
    return buf[pos++] & 0xFF;
  }

  public int readUnsignedShort() throws IOException {
    if (pos + 2 > count) {
      pos = count;
      throw new EOFException();
    }
    return ((buf[pos++] & 0xFF) << 8) | ((buf[pos++] & 0xFF) << 0);
  }

  /**
   * Delegates to skip, so the result is capped at the bytes remaining.
   */
  public int skipBytes(int n) throws IOException {
    return (int)skip(n);
  }

  /**
   * Negative or zero n skips nothing; otherwise pos advances by at most count - pos.
   */
  public long skip(long n) throws IOException {
    if (n <= 0) {
      return 0;
    }
    int sz = count - pos;
    if (sz < n) {
      n = sz;
    }
    pos += n;
    return n;
  }

  /**
   * Unsigned 3-byte big-endian value, 0 through 16777215, used as the length prefix in
   * readByteArray24.
   */
  public int read24bit() throws IOException {
    if (pos + 3 > count) {
      pos = count;
      throw new EOFException();
    }
    return (((buf[pos++] & 0xFF) << 16) |
                  ((buf[pos++] & 0xFF) <<  8) |
                  ((buf[pos++] & 0xFF) <<  0));
  }

  public byte[] readByteArray32() throws IOException {
    int len = readInt();
    return getByte(len);
  }

  public byte[] readByteArray24() throws IOException {
    int len = read24bit();
    return getByte(len);
  }

  public byte[] readByteArray16() throws IOException {
    int len = readUnsignedShort();
    return getByte(len);
  }

  /**
   * Throws EOFException when len exceeds the bytes remaining, after moving pos to count.
   */
  private final byte[] getByte(int len) throws IOException {
    if ((pos + len) > count) {
      pos = count;
      throw new EOFException();
    }
    final byte[] ret = new byte[len];
    for(int i=0; i<len; i++) {
      ret[i] = buf[pos++];
    }
    return ret;
  }
    
  /**
   * Copies the unread bytes without advancing pos, so later reads still see them.
   */
  public byte[] toByteArray() {
    int len = count - pos;
    byte[] b = new byte[len];
    System.arraycopy(buf, pos, b, 0, len);
    return b;
  }

  /**
   * Most significant long first, the order writeUuid uses.
   */
  public final Uuid readUuid() throws IOException {
    long mostSigBits = readLong();
    long leastSigBits = readLong();
    return new Uuid(mostSigBits, leastSigBits);
  }

  /**
   * A formatId of -1 stands for null; otherwise the global and branch ids follow, each with a
   * 16-bit length prefix, as writeXid lays them out.
   */
  public final Xid readXid() throws IOException {
    int formatId = readInt();
    if (formatId == -1) {
      return null;
    }
    byte[] gtrid = readByteArray16();
    byte[] bqual = readByteArray16();
    return XID.create(formatId, gtrid, bqual);
  }
}
