/*
 * Splits a byte array into consecutive fragments of at most fragmentSize bytes and joins such
 * fragments back into one array, so assembling the output of fragment reproduces the input.
 */
package com.fensalor.mq.queue.impl;

import com.fensalor.mq.queue.spi.FragmentAlogrithm;

/**
 * fensalor default fragment alogrithm implement.
 */
public class StandardFragmentAlogrithmImpl implements FragmentAlogrithm {

	/**
	 * Maximum bytes per fragment, 65536 unless the constructor sets another; fragment divides by
	 * it, so it must be positive.
	 */
	private int fragmentSize = 64*1024;

	/**
	 * @param fragmentSize the fragmentSize to set
	 */
	public StandardFragmentAlogrithmImpl(int fragmentSize) {
		this.fragmentSize = fragmentSize;
	}

	public StandardFragmentAlogrithmImpl(){}
	/**
	 * @see com.fensalor.mq.queue.spi.FragmentAlogrithm#assemble(byte[][])
	 */
	public byte[] assemble(byte[][] flist) {
		// The total length is summed first so the result is allocated once, then each fragment is
		// copied at the running offset in array order.
		int length = 0;
		for(int i=0;i<flist.length;i++) {
			length +=flist[i].length;
		}
		byte [] bodySeg = new byte[length];
		int offset = 0;
		for(byte [] ele :flist) {
			System.arraycopy(ele, 0, bodySeg, offset, ele.length);
			offset +=ele.length;
		}
		
		return bodySeg;
	}

	/**
	 * @see com.fensalor.mq.queue.spi.FragmentAlogrithm#fragment(byte[])
	 */
	public byte[][] fragment(byte[] origiData) {
		// Ceiling division: 150000 bytes at 65536 gives (150000+65535)/65536 = 3 fragments of
		// 65536, 65536 and 18928 bytes; empty input gives zero fragments.
		int theads = (origiData.length + this.fragmentSize -1)/this.fragmentSize;
		byte [][] segments = new byte[theads][this.fragmentSize];
		int offset = 0;//偏移量
		for(int i=0;i<segments.length;i++){
			// the last segment may be shorter than fragmentSize
			int cropLen = this.fragmentSize;
			if (origiData.length - offset < this.fragmentSize){
				cropLen = origiData.length - offset;
			}
			segments[i] = new byte[cropLen];
			System.arraycopy(origiData, offset, segments[i], 0, cropLen);
			offset = offset + cropLen;
		}
		return segments;
	}

	/**
	 * @see com.fensalor.mq.queue.spi.FragmentAlogrithm#getAlogrithmId()
	 */
	public String getAlogrithmId() {
		return "standard";
	}

}
