package com.fensalor.mq.util;

import com.fensalor.util.Uuid;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import javax.transaction.xa.Xid;

/**
 * A byte array output stream, which uses an internal byte array buffer.
 *
 */
public class DataByteArrayOutputStream extends OutputStream 
  implements DataOutput {

  private static final int DEFAULT_SIZE = 256;
  protected static final byte[] NULL_BYTES = new byte[0];

  /** The buffer usually referenced by the output stream. */
  private byte[] buf;

  /** The index one greater than the last written byte. */
  private int pos;

  /** Scratch buffer used when encoding strings. */
  private byte[] byteBuf = null;

  public DataByteArrayOutputStream(int size) {
    this.buf = new byte[size];
  }

  public DataByteArrayOutputStream() {
    this(DEFAULT_SIZE);
  }
    
  public DataByteArrayOutputStream reset() {
    pos = 0;
    return this;
  }

  /**
   * Moving past capacity grows the buffer; bytes between the old end and pos are zero only if
   * newly allocated.
   */
  public DataByteArrayOutputStream position(int pos) {
    if (pos > buf.length) {
      resize(pos);
    }
    this.pos = pos;
    return this;
  }

  public int size() {
    return pos;
  }

  /**
   * Returns the live internal array, which may be longer than size() and is replaced on resize.
   */
  public byte[] getBuffer() {
    return buf;
  }

  public void restart(int size) {
    this.buf = new byte[size];
    this.pos = 0;
  }

  public void restart() {
    restart(DEFAULT_SIZE);
  }

  public void write(int b) throws IOException {
    if (pos + 1 > buf.length) {
      resize(pos + 1);
    }
    buf[pos++] = (byte)b;
  }

  public void write(int... b) throws IOException {
    int len = b.length;
    if (len == 0) {
      return;
    }
    if (pos + len > buf.length) {
      resize(pos + len);
    }
    for (int i = 0; i < len; i++) {
      buf[pos++] = (byte)b[i];
    }
  }

  public void write(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return;
    }
    int newPos = pos + len;
    if (newPos > buf.length) {
      resize(newPos);
    }
    System.arraycopy(b, off, buf, pos, len);
    pos = newPos;
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public void writeBoolean(boolean v) throws IOException {
    if (pos + 1 > buf.length) {
      resize(pos + 1);
    }
    buf[pos++] = (byte)(v ? 1 : 0);
  }

  public void writeBoolean(boolean... b) throws IOException {
    int len = b.length;
    if (len == 0) {
      return;
    }
    if (pos + len > buf.length) {
      resize(pos + len);
    }
    for (int i = 0; i < len; i++) {
      buf[pos++] = (byte)(b[i] ? 1 : 0);
    }
  }

  public void writeByte(int v) throws IOException {
    if (pos + 1 > buf.length) {
      resize(pos + 1);
    }
    buf[pos++] = (byte)v;
  }

  public void writeByte(int... v) throws IOException {
    int len = v.length;
    if (len == 0) {
      return;
    }
    if (pos + len > buf.length) {
      resize(pos + len);
    }
    for (int i = 0; i < len; i++) {
      buf[pos++] = (byte)v[i];
    }
  }

  public void writeBytes(String s) throws IOException {
    final char str[] = s.toCharArray();
    for (char ch : str) {
      // Only the low byte of each char is kept.
      write((byte)ch);
    }
  }

  public void writeChar(int v) throws IOException {
    if (pos + 2 > buf.length) {
      resize(pos + 2);
    }
    buf[pos++] = (byte)(v >>> 8);
    buf[pos++] = (byte)(v >>> 0);
  }

  public void writeChars(String s) throws IOException {
    final char str[] = s.toCharArray();
    for (char ch : str) {
      writeChar(ch);
    }
  }

  public void writeDouble(double v) throws IOException {
    writeLong(Double.doubleToLongBits(v));
  }

  public void writeFloat(float v) throws IOException {
    writeInt(Float.floatToIntBits(v));
  }

  public void writeInt(int v) throws IOException {
    if (pos + 4 > buf.length) {
      resize(pos + 4);
    }
    buf[pos++] = (byte)(v >>> 24);
    buf[pos++] = (byte)(v >>> 16);
    buf[pos++] = (byte)(v >>>  8);
    buf[pos++] = (byte)(v >>>  0);
  }

  public void writeInt(int... v) throws IOException {
    int len = v.length;
    if (len == 0) {
      return;
    }
    // Shift binds looser than plus, so this tests (pos + len) * 4, which over-allocates but never
    // under-allocates.
    if (pos + len << 2 > buf.length) {
      resize(pos + len << 2);
    }
    for (int i = 0; i < len; i++) {
      buf[pos++] = (byte)(v[i] >>> 24);
      buf[pos++] = (byte)(v[i] >>> 16);
      buf[pos++] = (byte)(v[i] >>>  8);
      buf[pos++] = (byte)(v[i] >>>  0);
    }
  }

  public void writeLong(long v) throws IOException {
    if (pos + 8 > buf.length) {
      resize(pos + 8);
    }
    buf[pos++] = (byte)(v >>> 56);
    buf[pos++] = (byte)(v >>> 48);
    buf[pos++] = (byte)(v >>> 40);
    buf[pos++] = (byte)(v >>> 32);
    buf[pos++] = (byte)(v >>> 24);
    buf[pos++] = (byte)(v >>> 16);
    buf[pos++] = (byte)(v >>>  8);
    buf[pos++] = (byte)(v >>>  0);
  }

  public void writeLong(long... v) throws IOException {
    int len = v.length;
    if (len == 0) {
      return;
    }
    // As above, (pos + len) * 8 is always at least the needed size.
    if (pos + len << 3 > buf.length) {
      resize(pos + len << 3);
    }
    for (int i = 0; i < len; i++) {
      buf[pos++] = (byte)(v[i] >>> 56);
      buf[pos++] = (byte)(v[i] >>> 48);
      buf[pos++] = (byte)(v[i] >>> 40);
      buf[pos++] = (byte)(v[i] >>> 32);
      buf[pos++] = (byte)(v[i] >>> 24);
      buf[pos++] = (byte)(v[i] >>> 16);
      buf[pos++] = (byte)(v[i] >>>  8);
      buf[pos++] = (byte)(v[i] >>>  0);
    }
  }

  public void writeShort(int v) throws IOException {
    if (pos + 2 > buf.length) {
      resize(pos + 2);
    }
    buf[pos++] = (byte)(v >>> 8);
    buf[pos++] = (byte)(v >>> 0);
  }

  public void writeShort(int... v) throws IOException {
    int len = v.length;
    if (len == 0) {
      return;
    }
    // (pos + len) * 2 is always at least the needed size.
    if (pos + len << 1 > buf.length) {
      resize(pos + len << 1);
    }
    for (int i = 0; i < len; i++) {
      buf[pos++] = (byte)(v[i] >>> 8);
      buf[pos++] = (byte)(v[i] >>> 0);
    }
  }

  public void writeUTF(String s) throws IOException {
    if (s == null) {
      writeShort(0xFFFF);
      return;
    }
    // Two bytes are reserved for the length, the string is encoded after them, then the length is
    // back-filled and pos restored to the end.
    int stuff = pos;
    position(pos + 2);
    writeString(s);
    int len = pos - stuff - 2;
    // The limit excludes 0xFFFF because that value marks null on read.
    if (len >= 0xFFFF) {
      throw new UTFDataFormatException(
        "encoded string too long: " + len + " bytes");
    }
    int end = pos;
    pos = stuff;
    writeShort(len);
    pos = end;
  }

  public void writeUTF32(String s) throws IOException {
    if (s == null) {
      writeInt(-1);
      return;
    }
    // Same back-fill scheme as writeUTF with a 4-byte length and no size check.
    int stuff = pos;
    position(pos + 4);
    writeString(s);
    int len = pos - stuff - 4;
    int end = pos;
    pos = stuff;
    writeInt(len);
    pos = end;
  }

  /**
   * Writes a string to the underlying output stream using UTF-8
   * encoding in a machine-independent manner. UTF-8 encoding uses
   * 1, 2, or 3 bytes to represent the 2^16 codes points defined in
   * Unicode standard.
   *
   * @param  s  the string to be written.
   * @exception IOException  if an I/O error occurs.
   */
  private void writeString(String s) throws IOException {
    char str[] = s.toCharArray();
    int n = 0;
    int len = str.length;
    if (byteBuf == null) {
      byteBuf = new byte[256];
    }

    // Actually, it takes at most 3 bytes to encode a character.
    for (int i = 0; i < len; i++) {
      int c = str[i];
      // Char 0 takes the two-byte form (0xC0 0x80), so encoded text never contains a zero byte.
      if ((c >= 0x0001) && (c <= 0x007F)) {
        byteBuf[n++] = (byte)c;
      } else if (c > 0x07FF) {
        byteBuf[n++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
        byteBuf[n++] = (byte)(0x80 | ((c >>  6) & 0x3F));
        byteBuf[n++] = (byte)(0x80 | ((c >>  0) & 0x3F));
      } else {
        byteBuf[n++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
        byteBuf[n++] = (byte)(0x80 | ((c >>  0) & 0x3F));
      }

      // Each char adds at most 3 bytes, so flushing above 253 keeps n within the 256-byte scratch
      // buffer.
      if (n > 253) {
        write(byteBuf, 0, n);
        n = 0;
      }
    }

    if (n > 0) {
      write(byteBuf, 0, n);
    }
  }
    
  /**
   * Creates a newly allocated byte array. Its size is the current size
   * of the buffer and the valid contents of the buffer have been copied
   * into it.
   * @return  the current contents of this output stream, as a byte array.
   */
  public byte[] toByteArray() {
    byte[] result = new byte[pos];
    System.arraycopy(buf, 0, result, 0, pos);
    return result;
  }

  /**
   * Copies the underlying buffer to a newly allocated buffer of the
   * specified size and updates it.
   *
   * @param newSize the new buffer size.
   */
  private final void resize(int newSize) {
    // Capacity at least doubles, so repeated small writes cost amortised constant time; e.g. 256
    // bytes needing 257 grows to 512.
    byte[] newBuf = new byte[Math.max(buf.length << 1, newSize)];
    System.arraycopy(buf, 0, newBuf, 0, pos);
    buf = newBuf;
  }

  /**
   * Writes the specified byte array to this output stream. If it is null, 
   * resulting 4-byte 0 will be written to present null.
   *
   * @param data the byte array.
   * @exception IOException if an I/O error occurs.
   */
  public final void writeByteArray32(byte[] data) throws IOException {
    // Null and empty arrays both encode as length 0, so a reader gets back an empty array, not
    // null.
    if(data == null) {
      data = NULL_BYTES;
    }
    int length = data.length;
    writeInt(length);
    write(data);
  }

  public final void writeByteArray24(byte[] data) throws IOException {
    if(data == null) {
      data = NULL_BYTES;
    }
    int length = data.length;
    write24bit(length);
    write(data);
  }

  public void write24bit(int v) throws IOException {
    if (pos + 3 > buf.length) {
      resize(pos + 3);
    }
    buf[pos++] = (byte)(v >>> 16);
    buf[pos++] = (byte)(v >>> 8);
    buf[pos++] = (byte)(v >>> 0);
  }

  /**
   * Writes the specified byte array to this output stream. If it is null, 
   * resulting 2-byte 0 will be written to present null.
   *
   * @param data the byte array.
   * @exception IOException if an I/O error occurs.
   */
  public final void writeByteArray16(byte[] data) throws IOException {
    if(data == null) {
      data = NULL_BYTES;
    }
    int length = data.length;
    writeShort(length);
    write(data);
  }

  public final void writeXid(Xid xid) throws IOException {
    // A null Xid and one with format -1 both encode as a single -1 int.
    if (xid == null || xid.getFormatId() == -1) {
      writeInt(-1);
    } else {
      byte[] gtrid = xid.getGlobalTransactionId();
      byte[] bqual = xid.getBranchQualifier();
      writeInt(xid.getFormatId());
      writeByteArray16(gtrid);
      writeByteArray16(bqual);
    }
  }

  public final void writeUuid(Uuid uuid) throws IOException {
    writeLong(uuid.getMostSignificantBits());
    writeLong(uuid.getLeastSignificantBits());
  }

  public final void writeControl() throws IOException {
    write(0x0F);
  }
}
