/*
 * Service contract pairing compress and decompress transforms on byte arrays with an identifier
 * for the algorithm.
 */
package com.fensalor.mq.queue.spi;

import java.io.IOException;

/**
 * Compression algorithm service interface
 * 
 */
public interface CompressionAlgorithm {

	/**
	 * 压缩算法
	 * */
	byte[] compress(byte[] data) throws IOException;
	
	/**
	 * 解压缩算法
	 * */
	byte[] decompress(byte[] ndata) throws IOException;
	
	
	String getAlgorithmId();
}
