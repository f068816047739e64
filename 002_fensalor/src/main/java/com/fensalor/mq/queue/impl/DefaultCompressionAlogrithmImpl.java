/*
 * Implements the CompressionAlgorithm service by handing each byte array straight to the IOUtils
 * gzip helpers, so compress and decompress are inverse operations and any IOException from those
 * helpers passes through unchanged.
 */
package com.fensalor.mq.queue.impl;

import com.fensalor.mq.queue.spi.CompressionAlgorithm;
import com.fensalor.mq.util.IOUtils;

import java.io.IOException;

/**
 * fensalor default compression alogrithm implement.(gzip)
 */
public class DefaultCompressionAlogrithmImpl implements
		CompressionAlgorithm {

	/**
	 * @see com.fensalor.mq.queue.spi.CompressionAlgorithm#compress(byte[])
	 */
	public byte[] compress(byte[] data) throws IOException {
		return IOUtils.compressWithGzip(data);
	}

	/**
	 * @see com.fensalor.mq.queue.spi.CompressionAlgorithm#decompress(byte[])
	 */
	public byte[] decompress(byte[] ndata) throws IOException {
		return IOUtils.decompressWithGzip(ndata);
	}


	public String getAlgorithmId() {
		// Fixed identifier for this algorithm, the same for every instance.
		return "zip";
	}

}
