/*
 * Offers the DataByteArrayInputStream read API over any stream, deciphering bytes on the fly
 * through a CipherInputStream. Every read, skip and typed read goes straight to that wrapper, with
 * multi-byte values decoded by IOHelper. Operations that rely on a backing byte array, such as
 * restart and toByteArray, and also readLine, throw UnsupportedOperationException. Because data
 * only flows forward, bytes cannot be reread once consumed.
 */
package com.fensalor.mq.util;

import com.fensalor.mq.transport.IOHelper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class CipherDataByteArrayInputStream extends DataByteArrayInputStream {
	/**
	 * The methods declared here read only from this wrapper and never from inherited buffer state.
	 */
	private InputStream in;
	public CipherDataByteArrayInputStream(InputStream in, Cipher cipher) {
		this.in = new CipherInputStream(in, cipher);
	}
	public void restart(byte[] data) {
		throw new UnsupportedOperationException();
	}
	
	public void restart(byte[] data, int offset, int length) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Reports only what the cipher stream can hand over without blocking, which can be 0 while
	 * ciphertext remains.
	 */
	public int available() throws IOException {
		return in.available();
	}
	public int read() throws IOException {
		return in.read();
	}
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}
	
	public int read(byte[] b) throws IOException {
		return in.read(b);
	}
	
	public boolean readBoolean() throws IOException {
		return IOHelper.readBoolean(in);
	}
	
	public byte readByte() throws IOException {
		return IOHelper.readByte(in);
	}
	
	public char readChar() throws IOException {
		return (char) IOHelper.read16bit(in);
	}
	
	/**
	 * Reinterprets the long from readLong as the double's IEEE 754 bit pattern.
	 */
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}
	
	/**
	 * Reinterprets the int from readInt as the float's IEEE 754 bit pattern.
	 */
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}
	
	public void readFully(byte[] b) throws IOException {
		// A single read may fill only part of b, so reading continues until b is filled.
		readFully(b, 0, b.length);
	}
	
	public void readFully(byte[] b, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int count = in.read(b, off + n, len - n);
			// A negative count means the stream ended before len bytes arrived; bytes already
			// copied stay in b.
			if (count < 0) {
				throw new EOFException();
			}
			n += count;
		}
	}
	
	public int readInt() throws IOException {
		return IOHelper.read32bit(in);
	}
	
	public String readLine() throws IOException {
		throw new UnsupportedOperationException();
	}
	
	public long readLong() throws IOException {
		return IOHelper.read64bit(in);
	}
	
	public short readShort() throws IOException {
		return (short) IOHelper.read16bit(in);
	}
	
	public String readUTF() throws IOException {
		return IOHelper.readUTF(in);
	}
	
	public String readUTF32() throws IOException {
		return IOHelper.readUTF32(in);
	}
	
	public int readUnsignedByte() throws IOException {
		return IOHelper.read8bit(in);
	}
	
	public int readUnsignedShort() throws IOException {
		return IOHelper.read16bit(in);
	}
	
	/**
	 * May skip fewer than n bytes; the count actually skipped is returned.
	 */
	public long skip(long n) throws IOException {
		return in.skip(n);
	}
	
	public int skipBytes(int n) throws IOException {
		// The skipped count comes back from skip(n) and is cast to int to match the DataInput
		// signature.
		return (int)in.skip(n);
	}
	
	public byte[] toByteArray() {
		throw new UnsupportedOperationException();
	}
	public byte[] readByteArray32() throws IOException{
		return IOHelper.readByteArray32(in);
	}
	public byte[] readByteArray24() throws IOException{
		return IOHelper.readByteArray24(in);
	}
	public byte[] readByteArray16() throws IOException{
		return IOHelper.readByteArray16(in);
	}
	public int read24bit() throws IOException{
		return IOHelper.read24bit(in);
	}
}
