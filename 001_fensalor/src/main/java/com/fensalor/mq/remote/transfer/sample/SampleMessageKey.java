/*
 * Identifies a sample message by its timestamp alone: equals and hashCode use only timestamp, so
 * keys with the same timestamp but different flags or key bytes are equal. The TWO_PHASE bit of
 * flag marks messages that need two-phase transfer, and null key bytes become IOUtil.NULL_BYTES.
 */
package com.fensalor.mq.remote.transfer.sample;

import com.fensalor.mq.remote.transfer.MQMessageKey;
import com.fensalor.mq.remote.util.IOUtil;

public class SampleMessageKey extends MQMessageKey {

	public static final int TWO_PHASE = 0x01;

	protected long timestamp;
	protected byte[] key;
	protected int flag;

	public SampleMessageKey(int flag, long timestamp, byte[] key) {
		this.flag = flag;
		this.timestamp = timestamp;
		this.key = (key == null) ? IOUtil.NULL_BYTES : key;
	}

	@Override
	public int hashCode() {
		// XORs the high and low 32 bits of the timestamp, so equal timestamps always hash alike.
		return ((int) (timestamp >>> 32)) ^ ((int) timestamp);
	}

	@Override
	public boolean equals(Object obj) {
		return ((SampleMessageKey) obj).timestamp == this.timestamp;
	}

	@Override
	public String toString() {
		return "Message#" + Long.toHexString(timestamp);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public byte[] getKey() {
		return key;
	}

	public boolean twoPhaseTransfer() {
		return getFlag(TWO_PHASE);
	}

	public boolean getFlag(int mask) {
		return (flag & mask) != 0;
	}

	public int getFlag() {
		return this.flag;
	}
}
