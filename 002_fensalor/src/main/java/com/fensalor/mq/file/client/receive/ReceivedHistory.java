/*
 * Bit set with one bit per message of a file, tagged with the file uuid and the client id of the
 * receiving attempt; a set bit means that message has been written.
 */
package com.fensalor.mq.file.client.receive;

import com.fensalor.util.FixedBitSet;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

class ReceivedHistory implements Serializable {

	private static final long serialVersionUID = -1593287729244889266L;

	/**
	 * Byte offset in the cfg file where the bit data begins, after the header that saveHistory
	 * writes.
	 */
	public static final int HEAD_SIZE = 80;

	private FixedBitSet set;

	private String uuid;
	
	private String clientId;

	ReceivedHistory(FixedBitSet set, String uuid, String clientId) {
		this.set = set;
		this.uuid = uuid;
		this.clientId = clientId;
	}

	String getUuid() {
		return this.uuid;
	}
	
	String getClientId() {
		return this.clientId;
	}

	int getSize() {
		return this.set.size();
	}

	void set(int index, boolean b) {
		this.set.set(index, b);
	}

	/**
	 * Complete when the set's cardinality equals its size, i.e. every message bit is set.
	 */
	boolean isReceivedAll() {
		return set.size() == set.cardinality();
	}

	FixedBitSet getBitSet() {
		return this.set;
	}

	public void pesistence(RandomAccessFile raf, int pos, boolean b,
			long offset, boolean close) throws IOException {
		this.set.pesistence(raf, pos, b, offset, close);
	}

}
