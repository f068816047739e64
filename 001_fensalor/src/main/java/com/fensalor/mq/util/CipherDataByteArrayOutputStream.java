/*
 * Offers the DataByteArrayOutputStream write API over any stream, enciphering everything through a
 * CipherOutputStream as it is written. Typed writes are handed to IOHelper, so their byte layout
 * follows that helper. Methods tied to an in-memory buffer, namely reset, position, size,
 * getBuffer, both restart forms and toByteArray, throw UnsupportedOperationException, because
 * nothing is kept locally. Close must be called to end the output.
 */
package com.fensalor.mq.util;

import com.fensalor.mq.transport.IOHelper;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class CipherDataByteArrayOutputStream extends DataByteArrayOutputStream {
	private OutputStream out;
	public CipherDataByteArrayOutputStream(OutputStream out, Cipher cipher) {
		// The inherited buffer is given no capacity, since every write here goes to the cipher
		// stream instead.
		super(0);
		// Output is ciphered as it is written; closing this stream closes the wrapped streams,
		// and a block cipher may hold back the last bytes until the stream closes.
		this.out = new CipherOutputStream(out, cipher);
	}
	
	public DataByteArrayOutputStream reset() {
		throw new UnsupportedOperationException();
	}
	
	public DataByteArrayOutputStream position(int value) {
		throw new UnsupportedOperationException();
	}
	
	public int size() {
		throw new UnsupportedOperationException();
	}
	
	public byte[] getBuffer() {
		throw new UnsupportedOperationException();
	}
	
	public void restart(int size) {
		throw new UnsupportedOperationException();
	}
	
	public void restart() {
		throw new UnsupportedOperationException();	
	}

	public void write(int b) throws IOException {
		IOHelper.write8bit(out, b);
	}
	
	/**
	 * Unlike write(int), which writes one byte, each value here is written as a 32-bit value, the
	 * same as writeInt(int...).
	 */
	public void write(int ... values) throws IOException {
		for (int value : values) {
			IOHelper.write32bit(out, value);
		}
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
	public void write(byte[] b) throws IOException {
		out.write(b);
	}
	public void writeBoolean(boolean value) throws IOException {
		IOHelper.writeBoolean(out, value);
	}
	public void writeBoolean(boolean ... values) throws IOException {
		for (boolean value : values) {
			IOHelper.writeBoolean(out, value);
		}
	}
	public void writeByte(int b) throws IOException {
		IOHelper.write8bit(out, b);
	}
	public void writeByte(int ... values) throws IOException {
		for (int value : values) {
			IOHelper.write8bit(out, value);
		}
	}
	/**
	 * Each char is cast to byte, keeping its low 8 bits, then written as one byte through
	 * write(int); e.g. char 0x263A writes 0x3A.
	 */
	public void writeBytes(String s) throws IOException {
		char[] chars = s.toCharArray();
		for(char c : chars){
			write((byte)c);
		}
	}
	public void writeChar(int value) throws IOException {
		IOHelper.write16bit(out, value);
	}
	/**
	 * Each char goes through writeChar, so a string of n chars yields n 16-bit writes.
	 */
	public void writeChars(String s) throws IOException {
		char[] chars = s.toCharArray();
		for(char c : chars){
			writeChar(c);
		}
	}
	/**
	 * Writes the IEEE 754 bit pattern through writeLong so that readDouble on the input side can
	 * reverse it.
	 */
	public void writeDouble(double value) throws IOException {
		writeLong(Double.doubleToLongBits(value));
	}
	/**
	 * Writes the IEEE 754 bit pattern through writeInt, mirroring readFloat on the input side.
	 */
	public void writeFloat(float value) throws IOException {
		writeInt(Float.floatToIntBits(value));
	}
	public void writeInt(int value) throws IOException {
		IOHelper.write32bit(out, value);
	}
	public void writeInt(int ... values) throws IOException {
		for (int value : values) {
			IOHelper.write32bit(out, value);
		}
	}
	public void writeLong(long value) throws IOException {
		IOHelper.write64bit(out, value);
	}
	public void writeLong(long ... values) throws IOException {
		for (long value : values) {
			IOHelper.write64bit(out, value);
		}
	}
	public void writeShort(int value) throws IOException {
		IOHelper.write16bit(out, value);
	}
	public void writeShort(int ...values) throws IOException {
		for(int value : values) {
			IOHelper.write16bit(out, value);
		}
	}
	public void writeUTF(String value) throws IOException {		
		IOHelper.writeUTF(out, value);
	}
	/**
	 * Delegates to IOHelper's UTF32 form, which pairs with readUTF32 on the input side.
	 */
	public void writeUTF32(String value) throws IOException {
		IOHelper.writeUTF32(out, value);
	}

	public byte[] toByteArray() {
		throw new UnsupportedOperationException();
	}

	public void write24bit(int b) throws IOException {
		IOHelper.write24bit(out, b);
	}

	/**
	 * No flush is declared in this class, so this is the call that ends the cipher output.
	 */
	public void close() throws IOException {
		out.close();
	}
}
