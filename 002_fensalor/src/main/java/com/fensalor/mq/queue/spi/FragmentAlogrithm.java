/*
 * Contract for splitting byte arrays into fragments and reassembling them.
 */
package com.fensalor.mq.queue.spi;

public interface FragmentAlogrithm {

	String getAlogrithmId();
	/**
	 * 组装
	 * */
	byte [] assemble(byte [][] flist);
	
	/**
	 * 分片
	 * */
	byte [][] fragment(byte [] origiData);
}
