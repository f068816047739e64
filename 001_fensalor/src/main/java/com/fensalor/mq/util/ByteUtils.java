/*
 * Converts ints and longs to and from big-endian byte arrays of 1, 2, 3, 4 or 8 bytes, and
 * computes CRC32 checksums over byte ranges. The convert methods keep only the low bits that fit
 * the requested width, and the read methods decode from index 0 of the given array.
 */
package com.fensalor.mq.util;

import java.io.IOException;
import java.util.zip.CRC32;

public final class ByteUtils {
	public static byte[] convert16bits(int v){
		return new byte[]{
				(byte)(v>>>8 & 0xFF), 
				(byte)(v>>>0 & 0xFF)
		};
	}
	
	public static byte[] convert24bits(int v){
		return new byte[]{
				(byte)(v>>>16 & 0xFF), 
				(byte)(v>>>8 & 0xFF), 
				(byte)(v>>>0 & 0xFF)
		};
	}
	
	public static byte[] convert32bits(int v){
		return new byte[]{
				(byte)(v>>>24 & 0xFF), 
				(byte)(v>>>16 & 0xFF), 
				(byte)(v>>>8 & 0xFF), 
				(byte)(v>>>0 & 0xFF)
		};
	}
	
	public static byte[] convert64bits(long v){
		byte[] b = new byte[8];
		// Splits the long into two 32-bit halves, each written most significant byte first; e.g.
		// 0x0102030405060708L gives bytes 1 through 8 in order.
		int high = (int)((v >>> 32) & (0xFFFFFFFFL));
		int low = (int)(v & (0xFFFFFFFFL));
		b[0] = (byte)(high >> 24 & 0xFF);
		b[1] = (byte)(high >> 16 & 0xFF);
		b[2] = (byte)(high >> 8 & 0xFF);
		b[3] = (byte)(high & 0xFF);
		
		b[4] = (byte)(low >> 24 & 0xFF);
		b[5] = (byte)(low >> 16 & 0xFF);
		b[6] = (byte)(low >> 8 & 0xFF);
		b[7] = (byte)(low & 0xFF);
		return b;
	}
	
	public static byte[] convert8bits(int v){
		return new byte[]{(byte)v};
	}
	
	public static int read16bit(byte[] b){
		// Each byte is masked to 0..255 so the result is unsigned: {0xFF,0xFE} gives 65534.
		return ((b[0]&0xFF)<<8)+(b[1]&0xFF);
	}
	
	public static int read24bit(byte[] b){
		return ((b[0]&0xFF)<<16)+((b[1]&0xFF)<<8)+(b[2]&0xFF);
	}
	
	public static int read32bit(byte[] b){
		// The top byte is left unmasked because shifting it by 24 puts its sign at bit 31 anyway:
		// {0xFF,0,0,1} yields -16777215.
		return (b[0]<<24)+((b[1]&0xFF)<<16)+((b[2]&0xFF)<<8)+(b[3]&0xFF);
	}
	
	public static long read64bit(byte[] b) throws IOException{
		if(b.length < 8)
			throw new IllegalArgumentException("at least 8 bytes for reading.");
		
		 long i = (((long)b[0]&0xff)<<24)   
            | ((b[1]&0xff)<<16)   
            | ((b[2]&0xff)<<8)   
            | (b[3]&0xff);   
		 
       long j = (((long)b[4]&0xff)<<24)   
            | ((b[5]&0xff)<<16)   
            | ((b[6]&0xff)<<8)   
            | (b[7]&0xff);   
       // The upper half is moved up 32 bits and the lower half, masked to 32 bits, fills the rest.
       return (i<<32) | (j&0xffffffffl);   
	}
	
	public static long crc32Bytes(byte[] bytes){
		return crc32Bytes(bytes, 0, bytes.length);
	}
	
	public static long crc32Bytes(byte[] bytes, int off, int len){
		CRC32 crc = new CRC32();
		// The CRC32 value is an unsigned 32-bit number held in a long, so it ranges from 0 to
		// 4294967295.
		crc.update(bytes, off, len);
		return crc.getValue();
	}
}
